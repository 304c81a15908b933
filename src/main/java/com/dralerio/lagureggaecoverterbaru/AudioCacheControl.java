/*
 * Declares the cache operations clients call, by key: looking up entries and their files, starting
 * or queueing downloads, flagging entries and cancelling downloads.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheControl {
    CacheItem getItem(String key);

    String getCacheDirectory();

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    boolean download(String fromUri, boolean overwrite, boolean forPlayback, PendingIntent playbackIntent);

    boolean queueDownload(String fromUri);

    void setItemFlag(String key, boolean flag);

    void cancelDownload(String key);
}
