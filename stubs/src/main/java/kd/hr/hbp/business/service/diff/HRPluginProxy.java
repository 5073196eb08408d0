// Stand-in of the HR base layer's extension proxy: with no extension registered on the stand-in
// host, a call goes to the default implementation.
package kd.hr.hbp.business.service.diff;

import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultImpl;

    HRPluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public <R> R callReplaceIfPresent(Function<T, R> call) {
        return call.apply(defaultImpl);
    }
}
