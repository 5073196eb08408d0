// Stand-in of the platform's transaction handle: the outermost one commits on close, or rolls back.
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {
    TXHandle() {
        Store.begin();
    }

    public void markRollback() {
        Store.markRollback();
    }

    @Override
    public void close() {
        Store.end();
    }
}
