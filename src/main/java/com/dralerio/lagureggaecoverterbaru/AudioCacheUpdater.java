/*
 * Acts only on the SET_DOWNLOADED action, but runs in the foreground with the saver's notification
 * for every intent. A local broadcast ending in SAVED, CANCELLED or ERROR reports back with KEY.
 * Only SAVED adds PATH and passes on the request's AUTOPLAY flag and AUTOPLAY_INTENT.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY cached at PATH) in the cache file AUDIO_CACHE_FILENAME: in the
 * map registered under that name if there is one, else in the file's contents, and writes the
 * result to the file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.dralerio.lagureggaecoverterbaru.extra.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
        if ("com.dralerio.lagureggaecoverterbaru.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
            final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
            // Stays CANCELLED only when the service was destroyed before the update; an exception
            // from reading or saving gives ERROR.
            String result = "CANCELLED";
            try {
                // Updating a registered map changes the cache the rest of the app reads; a map
                // read from the file here is only written back, never registered.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    final File file = getFileStreamPath(filename);
                    map = file.exists() ? AudioCacheLoader.read(file)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                if (!cancelled) {
                    // Each setter touches the key and moves it to the most recent end, so with
                    // capacity 1 or more this entry is never the one evicted.
                    map.setPath(key, path);
                    // Marking it cached can evict older cached entries and delete their files
                    // before the save.
                    map.setCached(key, true);
                    map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                    AudioCacheSaver.save(this, filename, map);
                    result = "SAVED";
                }
            } catch (final IOException | RuntimeException e) {
                result = "ERROR";
            }
            final Intent broadcast = new Intent("com.dralerio.lagureggaecoverterbaru.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
            // The path and autoplay extras go out only once the entry is stored.
            if ("SAVED".equals(result)) {
                broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
                broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
                final PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
                broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoPlayIntent);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
