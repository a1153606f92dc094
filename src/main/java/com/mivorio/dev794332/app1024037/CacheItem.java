/*
 * A plain value holder for one cached track: whether it is downloaded, its final and in-progress
 * paths, a CacheState and a stored position. copy() lets the map hand out snapshots.
 */
package com.mivorio.dev794332.app1024037;

/**
 * One entry of the audio cache, keyed by the track URL. AudioCacheMap hands out copies, so a
 * caller's item does not change under it.
 */
final class CacheItem {
    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /** Set once the file is downloaded, cleared when it is deleted. */
    boolean cached;
    /** Absolute path of the cached file, or "". */
    String path = "";
    /** Path assigned for the download in progress, or "". */
    String tempPath = "";
    CacheState state = CacheState.NONE;
    /** Stored playback position. */
    int value;

    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy; the Strings are immutable, so sharing them cannot let the copy change
     * the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.path = path;
        item.tempPath = tempPath;
        item.state = state;
        item.value = value;
        return item;
    }
}
