/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): tile caches,
 * which hold nothing since no tiles are drawn.
 */
package com.mapquest.android.maps;

public class TileCacher {

    public enum CacheType {
        DB
    }

    public static class Cache {
        public void clear() {
        }
    }

    private final Cache cache = new Cache();

    public Cache getCache(CacheType type) {
        return cache;
    }
}
