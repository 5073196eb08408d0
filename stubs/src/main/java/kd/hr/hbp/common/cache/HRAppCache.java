// Stand-in of the HR base layer's app cache: one region of the host's caches, values kept as fastjson text.
package kd.hr.hbp.common.cache;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import standin.HostState;

public class HRAppCache implements IHRAppCache {
    private final Map<String, String> entries;

    protected HRAppCache(String region) {
        this.entries = HostState.cache(region);
    }

    public static IHRAppCache get(String region) {
        return new HRAppCache(region);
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

    public void remove(String key) {
        entries.remove(key);
    }
}
