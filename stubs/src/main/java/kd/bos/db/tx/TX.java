// Stand-in of the platform's TX: transactions on the stand-in store's one connection.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
