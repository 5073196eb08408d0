// Stand-in of the SIT base module's app cache: the HR base layer's app cache over the same host regions.
package kd.sit.sitbp.common.cache;

import kd.hr.hbp.common.cache.HRAppCache;

public class SITAppCache extends HRAppCache implements ISITAppCache {
    private SITAppCache(String region) {
        super(region);
    }

    public static ISITAppCache get(String region) {
        return new SITAppCache(region);
    }
}
