// Stand-in of the SIT base module's page cache: the view's page cache, values kept as fastjson text.
package kd.sit.sitbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SITPageCache {
    private final IPageCache pageCache;

    public SITPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public void put(String key, Object value) {
        pageCache.put(key, JSON.toJSONString(value));
    }

    public Object get(String key, Class<?> type) {
        String text = pageCache.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
