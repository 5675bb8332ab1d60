/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out one cache per region, kept in this process. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
