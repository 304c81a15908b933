/*
 * Runs on the worker thread as a foreground service with the saving notification. It writes the
 * map registered under the given filename to app storage. The outcome goes out as a local
 * broadcast ending in SAVED, CANCELLED or ERROR, carrying the filename. AudioCacheUpdater also
 * uses save and notification.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_PREFIX = "com.dralerio.lagureggaecoverterbaru.extra.";
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes map to a temporary file beside the cache file, then renames it over the file. */
    static void save(final Context context, final String filename, final AudioCacheMap map) throws IOException {
        final File file = context.getFileStreamPath(filename);
        // The temporary file sits in the same directory as the target, so the rename stays within
        // one file system and an interrupted write leaves the old file untouched.
        final File temp = File.createTempFile(filename, ".tmp", file.getParentFile());
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                map.write(out);
            }
            // A false return means the old file is still in place, and the caller gets an
            // IOException.
            if (!temp.renameTo(file)) {
                throw new IOException("cannot rename " + temp + " to " + file);
            }
        } finally {
            // After a successful rename the temporary file is gone and delete does nothing; after
            // a failure it removes the partial file.
            temp.delete();
        }
    }

    /** The foreground notification of the saver and the updater. */
    static Notification notification(final Context context) {
        // The second argument is the notification channel ID.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_cache_saving)).build();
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
        // The service runs in the foreground while writing, and stopForeground(true) at the end
        // also removes the notification.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR also covers a filename with no registered map.
        String result = cancelled ? "CANCELLED" : "ERROR";
        if (!cancelled && map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (final IOException | RuntimeException ignore) {
            }
        }
        final Intent broadcast = new Intent("com.dralerio.lagureggaecoverterbaru.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
