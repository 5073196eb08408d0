// Stand-in of the SIT base module's app cache: maps per region, values kept as fastjson text and
// read back as the class asked for.
package kd.sit.sitbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class SITAppCache implements ISITAppCache {
    private static final Map<String, SITAppCache> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static ISITAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, key -> new SITAppCache());
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, JSON.toJSONString(value));
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        String text = values.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
