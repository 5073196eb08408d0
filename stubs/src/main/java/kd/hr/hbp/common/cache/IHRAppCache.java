// Stand-in of the HR base layer's app cache contract.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}
