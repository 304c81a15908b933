package com.dralerio.lagureggaecoverterbaru;

/**
 * One entry of an AudioCacheMap: pinned is true while the file at filePath holds the download,
 * progress is the playback position kept for the item.
 */
public class CacheItem {
    public enum DownloadStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    public DownloadStatus status = DownloadStatus.NONE;
    /**
     * Starts empty rather than null; empty() items and new items look the same.
     */
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
