/*
 * Stand-in for the host's cache factory: in-memory distributed caches by region (entries expire
 * after their time-out) and one temporary-file cache. Safe to use from static initialisers.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        // The policy argument is ignored in this stub, and each region is an in-process map,
        // unlike the host's distributed cache, which is shared between servers.
        return regions.computeIfAbsent(region, r -> new MemoryCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return getDistributeSessionlessCache(region, null);
    }

    private static class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();
        private final Map<String, Long> expiries = new ConcurrentHashMap<>();

        public void put(String key, String value) {
            values.put(key, value);
            expiries.remove(key);
        }

        public void put(String key, String value, int timeoutSeconds) {
            values.put(key, value);
            expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }

        public String get(String key) {
            Long expiry = expiries.get(key);
            if (expiry != null && expiry < System.currentTimeMillis()) {
                remove(key);
            }
            return values.get(key);
        }

        public void remove(String key) {
            values.remove(key);
            expiries.remove(key);
        }
    }
}
