// Stand-in of the platform's OperationContext: the current operation's context, one per thread.
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    public static OperationContext get() {
        return CURRENT.get();
    }
}
