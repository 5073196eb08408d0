// Stand-in of the SIT base module's app cache contract: the HR base layer's, with removal.
package kd.sit.sitbp.common.cache;

import kd.hr.hbp.common.cache.IHRAppCache;

public interface ISITAppCache extends IHRAppCache {
    void remove(String key);
}
