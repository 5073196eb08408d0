// Stand-in of the HR base layer's extension proxy factory.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extensionPoint, Object filter) {
        return new HRPluginProxy<>(defaultImpl);
    }
}
