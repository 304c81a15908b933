/*
 * Runs on the IntentService worker thread. It loads the named cache file into a fresh map and
 * registers the map with AudioCacheService unless the service was destroyed meanwhile. It reports
 * the outcome as a local broadcast whose action ends in FILE_NOT_FOUND, CANCELLED, LOADED or
 * ERROR. The broadcast carries the filename and passes on the caller's MERGE_AND_DELETE flag.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new AudioCacheMap and registers it
 * with AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_PREFIX = "com.dralerio.lagureggaecoverterbaru.extra.";
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map gets the default capacity and no delete listener, and read fills it from empty; the
     * stream is closed even when read throws.
     */
    static AudioCacheMap read(final File file) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    public void onDestroy() {
        // Volatile because the worker thread reads it in onHandleIntent, so a load that finishes
        // after destruction is not registered.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        final File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                final AudioCacheMap map = read(file);
                result = "CANCELLED";
                if (!cancelled) {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (final IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.dralerio.lagureggaecoverterbaru.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcast.putExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
