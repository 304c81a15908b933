package com.dralerio.lagureggaecoverterbaru;

import android.os.Environment;

/**
 * Cache settings. The app has no settings screen, so caching and the resumption of queued
 * downloads are always on.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * True only when external storage is mounted read-write; a read-only mount does not count.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
