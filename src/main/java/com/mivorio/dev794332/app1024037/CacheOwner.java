/*
 * Only a marker type, plus a listener that receives a cache key and that key's new CacheState.
 */
package com.mivorio.dev794332.app1024037;

/**
 * Marks a holder of the audio cache; the screens keep one in a slot that is dropped with the
 * cache service binding.
 */
interface CacheOwner {
    /** Told of every state change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
