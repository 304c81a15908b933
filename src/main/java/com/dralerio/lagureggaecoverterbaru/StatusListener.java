package com.dralerio.lagureggaecoverterbaru;

/**
 * Told when the download status of a cache entry changes.
 */
public interface StatusListener {
    /**
     * key names the cache entry; status is the value it has now.
     */
    void onStatusChanged(String key, CacheItem.DownloadStatus status);
}
