// Stand-in of the platform's RequestContext: one per thread, user 1 and org 1 unless set.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private long currUserId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Installs a copy of the given context on the current thread. */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.currUserId = context.currUserId;
        copy.orgId = context.orgId;
        CURRENT.set(copy);
        return copy;
    }

    public String getTraceId() {
        return Long.toHexString(Thread.currentThread().getId());
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
