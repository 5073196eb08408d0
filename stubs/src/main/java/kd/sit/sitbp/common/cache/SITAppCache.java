// Stand-in of the SIT base module's app cache: one region of the host's caches, values kept as fastjson text.
package kd.sit.sitbp.common.cache;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import standin.HostState;

public class SITAppCache implements ISITAppCache {
    private final Map<String, String> entries;

    private SITAppCache(String region) {
        this.entries = HostState.cache(region);
    }

    public static ISITAppCache get(String region) {
        return new SITAppCache(region);
    }

    @Override
    public void put(String key, Object value) {
        entries.put(key, JSON.toJSONString(value));
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        String text = entries.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }
}
