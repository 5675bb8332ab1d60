/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out the in-memory cache regions by name. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /**
     * The policy is ignored here, so this returns the same region as the one-argument form; the
     * platform applies the policy to how the region is shared and written.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
