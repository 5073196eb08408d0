// Stand-in of the SIT base module's app cache contract.
package kd.sit.sitbp.common.cache;

public interface ISITAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
