// Stand-in of the platform's transaction handle: the outermost one commits on close, or rolls back.
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {
    TXHandle() {
        Store.begin();
    }

    /** Commits with the outermost handle's close, as the stand-in has one connection. */
    public void commit() {
    }

    public void markRollback() {
        Store.markRollback();
    }

    @Override
    public void close() {
        Store.end();
    }
}
