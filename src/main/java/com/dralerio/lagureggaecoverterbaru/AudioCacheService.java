/*
 * Keeps an in-memory map of audio downloads for the cache file in use and hands the actual
 * downloading, loading, saving and file updating to other services, which report back through
 * local broadcasts. download starts a FileDownloader run, records the URI as pending and raises
 * foregroundCount. The receivers then update item status, send this service's own broadcasts and
 * lower the count. When the count falls to zero, unsaved changes are saved and the foreground
 * notification is removed. Maps are shared by filename through a static registry, and
 * lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dralerio.lagureggaecoverterbaru.AudioCacheMap.FileDeleteListener;
import com.dralerio.lagureggaecoverterbaru.CacheItem.DownloadStatus;
import com.dralerio.lagureggaecoverterbaru.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach the service either through the LocalBinder returned by onBind or through start
 * intents decoded in onStartCommand, and both routes end in the same instance methods.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Handles AudioCacheUpdater results for downloads that were forwarded to a cache file other
     * than the current one; only keys still pending here change foreground bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A saved update re-announces the download as DOWNLOADED whether or not the key is
            // pending, so listeners learn of it either way.
            if ("com.dralerio.lagureggaecoverterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.PATH");
                    final boolean isAutoPlay = intent.getBooleanExtra("com.dralerio.lagureggaecoverterbaru.extra.AUTOPLAY", false);
                    // The auto-play intent is fired before any bookkeeping, and a cancelled
                    // PendingIntent is swallowed so that the pending and foreground state below is
                    // still updated.
                    if (isAutoPlay) {
                        final PendingIntent autoPlayIntent = intent
                                .getParcelableExtra("com.dralerio.lagureggaecoverterbaru.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (final PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only a pending key lowers foregroundCount, so a result for a download
                    // started elsewhere cannot release the count held by a download this service
                    // started.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null so addPending and isPending
                                // treat "no pending downloads" the same way in every path.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        // Zero means no download started here is still open. Clamping to zero
                        // keeps a surplus decrement from making the next start count up from a
                        // negative number. Unsaved changes are written before leaving the
                        // foreground.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            // stopForeground(true) also removes the download notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dralerio.lagureggaecoverterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dralerio.lagureggaecoverterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is handled here when it names the current cache
     * file or a key the current cache already holds; a cancel or an error also when its download
     * is still pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // isCurrentFile is false when the extra is missing. A download reported for another
            // cache file can then only be matched through a key that the current map already
            // holds.
            final String audioCacheFilename = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile =
                    audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            // DOWNLOADING also marks the key pending, so a download that started without
            // download() being called here still gets its result bookkeeping. The set ignores a
            // key that is already present.
            if ("com.dralerio.lagureggaecoverterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isCurrentFile || currentCache.hasItem(key))) {
                    final String path = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.TO_PATH");
                    currentCache.setStatus(key,
                            DownloadStatus.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            // This is a separate if rather than part of the chain below, but the action can match
            // at most one of DOWNLOADING and DOWNLOADED, so only one branch runs.
            if ("com.dralerio.lagureggaecoverterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.TO_PATH");
                        // The cached flag is set before the status, so a status listener that
                        // reads the item already sees it as cached.
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key,
                                DownloadStatus.DOWNLOADED);
                        final boolean isAutoPlay = intent.getBooleanExtra("com.dralerio.lagureggaecoverterbaru.extra.AUTOPLAY", false);
                        if (isAutoPlay) {
                            final PendingIntent autoPlayIntent = intent
                                    .getParcelableExtra("com.dralerio.lagureggaecoverterbaru.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (final PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // This must be computed before the key is removed from pendingDownloads,
                        // because isPending would report false afterwards and the count would
                        // never be lowered.
                        final boolean countsForeground =
                                isCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast before the possible stopForeground, so listeners
                        // hear the result even when it was the last open download.
                        broadcastDownloaded(key, path);
                        if (countsForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // An event whose key is in the current map but whose filename names another
                    // file runs both the block above and this forwarding step.
                    if (!isCurrentFile) {
                        // the download belongs to another cache file: let the updater record it there
                        final String path = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            final Intent serviceIntent = new Intent(
                                    "com.dralerio.lagureggaecoverterbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied first, and the three explicit
                                // extras that follow overwrite any values of the same name.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent
                                    .putExtra("com.dralerio.lagureggaecoverterbaru.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheFilename);
                            serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.KEY", key);
                            serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.PATH", path);
                            // The updater is started as a foreground service, so it may run while
                            // the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.dralerio.lagureggaecoverterbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isCurrentFile || currentCache.hasItem(key))) {
                    // Both values default to 0 when the extra is absent.
                    final long received = intent.getLongExtra("com.dralerio.lagureggaecoverterbaru.extra.PROGRESS_BYTES",
                            0);
                    final long total = intent.getLongExtra("com.dralerio.lagureggaecoverterbaru.extra.TOTAL_BYTES", 0);
                    final String destinationPath = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.TO_PATH");
                    // The notification shows only the last path segment. "/data/cache/song.mp3"
                    // gives "song.mp3", "C:\a\b.mp3" falls back to the backslash and gives
                    // "b.mp3", "song.mp3" is kept whole, and a null path gives empty text.
                    String filename = "";
                    if (destinationPath != null) {
                        filename = destinationPath;
                        int slash = filename.lastIndexOf('/');
                        if (slash < 0) {
                            slash = filename.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filename = filename.substring(slash + 1);
                        }
                    }
                    // The single shared builder is reused, so each update changes the same
                    // notification rather than creating a new one.
                    final NotificationCompat.Builder notificationBuilder =
                            getNotificationBuilder().setContentText(filename).setProgress(
                                    (int) total, (int) received, false);
                    // The id is the one passed to startForeground, so progress replaces the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification,
                            notificationBuilder.build());
                }
            } else if ("com.dralerio.lagureggaecoverterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI");
                // isCurrentKey needs a non-empty key. The isPending check also lets through a
                // pending key that the current map no longer holds, for example after
                // setActiveFile switched maps.
                final boolean isCurrentKey = key != null && key.length() > 0
                        && (isCurrentFile || currentCache.hasItem(key));
                if (isCurrentKey || isPending(key)) {
                    if (isCurrentKey) {
                        currentCache.setStatus(key, DownloadStatus.CANCELLED);
                    }
                    // A key that is in the current map but belongs to another file and is not
                    // pending changes status only. It was never counted, so it must not lower
                    // foregroundCount.
                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dralerio.lagureggaecoverterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI");
                final boolean isCurrentKey = key != null && key.length() > 0
                        && (isCurrentFile || currentCache.hasItem(key));
                if (isCurrentKey || isPending(key)) {
                    if (isCurrentKey) {
                        currentCache.setStatus(key, DownloadStatus.ERROR);
                    }
                    // A non-empty message is sent in the FILE extra by the one-argument
                    // broadcastErrorMessage. Otherwise broadcastError sends an empty FILE extra.
                    final String errorMessage =
                            intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A normal load installs the loaded map as current. A
     * merge-and-delete load folds the current entries into the loaded map and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dralerio.lagureggaecoverterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete =
                            intent.getBooleanExtra("com.dralerio.lagureggaecoverterbaru.extra.MERGE_AND_DELETE", false);
                    // In the merge path, if the registry holds no map for filename, nothing
                    // changes and no LOADED broadcast is sent.
                    if (mergeAndDelete) {
                        boolean didMerge = false;
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            final AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = fileDeleteListener;
                                cache.statusListener = cacheStatusListener;
                                // The loaded map receives the current entries and becomes current,
                                // but it is registered under currentFilename. The current file
                                // name then points to the merged map, while the merged file's own
                                // entry is dropped below.
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                AudioCacheService.registerCache(currentFilename, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a background task whose
                                // outcome is ignored.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new DeleteCallback() {

                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            // the outcome of deleting the merged file is not needed
                                        }

                                    }).execute(new String[] {
                                            path
                                    });
                                }
                                // Marking the file not found makes every later mergeAndDelete for
                                // the same name return early, so the merge is not repeated.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                didMerge = true;
                            }
                        }
                        if (didMerge) {
                            // Bumping lastChangeTime makes hasUnsavedChanges true, so the next
                            // saveIfChanged writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With keepPrevious set, entries gathered in the placeholder map while
                        // loading are merged into the loaded map. If the registry has no map,
                        // selectCache installs an empty one, and its loadCache call is skipped
                        // because loadingFilename still names this file.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFilename is cleared last, so loadCache calls made inside
                        // selectCache above see the load as still running.
                        loadingFilename = "";
                    }
                }
            } else if ("com.dralerio.lagureggaecoverterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME");
                // Only the load currently in flight is reported; a stale cancellation is dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dralerio.lagureggaecoverterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.dralerio.lagureggaecoverterbaru.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only marked, so later merge requests for it are
                // skipped. A missing file in a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.dralerio.lagureggaecoverterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.dralerio.lagureggaecoverterbaru.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped silently and is not marked not found, so
                // mergeAndDelete can try the same file again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save named by savingFilename. Any outcome ends that
     * save and starts the queued load, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dralerio.lagureggaecoverterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime takes the time the save started, not the time it finished. A
                    // change made while saving stays newer than it, so hasUnsavedChanges stays
                    // true.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadCache clears queuedFilename itself when the names match; the
                        // assignment after it covers the case where loadCache skipped the request.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.dralerio.lagureggaecoverterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes it would have
                // written still count as unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.dralerio.lagureggaecoverterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged and reports a generic error
                // without the filename.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The registry is static, so its maps outlive any single service instance. It stays null until
     * the first registerCache, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Every map this service creates uses this same fixed size.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * The number of downloads started here whose end has not yet been handled. The handlers clamp
     * it at zero and leave the foreground when it gets there.
     */
    private int foregroundCount;

    /**
     * Every call raises the count, and the result handlers lower it when the download ends.
     */
    private void startForegroundNotification(final Notification requestedNotification) {
        foregroundCount++;
        // The same notification id is used for progress updates, so a second download does not add
        // a second notification.
        startForeground(R.id.audio_download_notification, requestedNotification);
    }

    public AudioCacheService() {
        super();
    }

    /**
     * An empty value means no file is selected yet. setActiveFile then merges the placeholder
     * map's entries instead of saving it.
     */
    private String currentFilename = "";

    /**
     * A non-empty name is loaded as soon as the running save reports back; loadCache clears it
     * when it starts that load.
     */
    private String queuedFilename = "";

    /**
     * The file whose load is in flight, or empty when none is. loadCache uses it to drop a
     * repeated request, and the loader receiver uses it to ignore stale results.
     */
    private String loadingFilename;

    /**
     * The file whose save is in flight, or empty. startSaving will not start a second save for the
     * same name while it is set.
     */
    private String savingFilename;

    /**
     * When the running save started; a change after it is not in the saved file.
     */
    private long savingTime;

    /**
     * lastChangeTime and lastSaveTime are compared by hasUnsavedChanges. A change made in the same
     * millisecond as the start of a save does not count as unsaved.
     */
    private long lastChangeTime;

    /**
     * Starts at 0, so any recorded change counts as unsaved until a save completes. It is only
     * ever set from savingTime.
     */
    private long lastSaveTime;

    private NotificationManager notificationManager;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once on first use and then reused, so content text and progress set for one update
     * carry over to the next.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Source URIs of downloads that still await a result here. It is null rather than empty
     * whenever nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map this service creates or adopts. It turns a delete outcome into either a
     * DELETED broadcast or an ERROR broadcast carrying the path.
     */
    private FileDeleteListener fileDeleteListener = new FileDeleteListener() {

        @Override
        public void onFileDeleted(final String key, final String path,
                      final boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                        path));
            }
        }

    };

    /**
     * The initial map is built without a status listener, and onCreate attaches one.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(),
            fileDeleteListener);

    /**
     * Each status change in the current map marks the data unsaved, is broadcast, and is forwarded
     * to listener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {

        @Override
        public void onStatusChanged(final String key, final DownloadStatus status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }

    };

    /**
     * The set is created lazily because the release paths set it back to null once it is empty.
     */
    private void addPending(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Every broadcast helper sends only inside the process through LocalBroadcastManager and adds
     * CATEGORY_DEFAULT, so receivers must register filters that include that category.
     */
    private void broadcastAlreadyInCache(final String fromUri,
                                           final String toPath) {
        final Intent result = new Intent();
        result.setAction("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI", fromUri);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(result);
    }

    final void broadcastCancelled(final String filename) {
        final Intent result = new Intent();
        result.setAction("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent result = new Intent();
        result.setAction("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.DELETED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI", key);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result);
    }

    final void broadcastDownloaded(final String key, final String path) {
        final Intent result = new Intent();
        result.setAction("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI", key);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastDownloading(final String key, final String path) {
        final Intent result = new Intent();
        result.setAction("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.DOWNLOADING");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI", key);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * The FILE extra is the empty string, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        final Intent result = new Intent();
        result.setAction("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FILE", "");
        broadcastManager.sendBroadcast(result);
    }

    /**
     * This overload puts the message itself in the FILE extra. The two-argument overload puts the
     * key in FILE and the message in ERROR_MESSAGE.
     */
    private void broadcastErrorMessage(final String errorMessage) {
        final Intent result = new Intent();
        result.setAction("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FILE", errorMessage);
        broadcastManager.sendBroadcast(result);
    }

    final void broadcastErrorMessage(final String key, final String errorMessage) {
        final Intent result = new Intent();
        result.setAction("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.ERROR_MESSAGE", errorMessage);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FILE", key);
        broadcastManager.sendBroadcast(result);
    }

    final void broadcastLoaded(final String filename) {
        final Intent result = new Intent();
        result.setAction("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastSaved(final String filename) {
        final Intent result = new Intent();
        result.setAction("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    private void broadcastStatusChange(final String key, final DownloadStatus status) {
        final Intent result = new Intent();
        result.setAction("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.STATUS_CHANGE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver can convert it back with
        // DownloadStatus.valueOf.
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.STATUS", status.name());
        result.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FILE", key);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Returns true whenever the key is cached in the current map and storage is available, even if
     * the path is empty or the background delete later fails. It returns false otherwise,
     * including for a null or empty key.
     */
    public boolean deleteCached(final String key) {
        if (currentCache != null && key != null && key.length() > 0 && CacheSettings.isStorageAvailable()) {
            if (currentCache.isCached(key)) {
                final String path = currentCache.getPath(key);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // The map is captured now, so the callback updates the map the file
                        // belonged to even if another map has become current by then.
                        final AudioCacheMap cache = currentCache;
                        new FileDeleteTask(new DeleteCallback() {

                            @Override
                            public void onDeleted(final boolean deleted) {
                                if (deleted) {
                                    cache.setCached(key, false);
                                    cache.setStatus(key, DownloadStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                            path));
                                }
                            }

                        }).execute(new String[] {
                                path
                        });
                    } else {
                        // The file is already gone, so the flags are reset at once and no DELETED
                        // broadcast is sent.
                        currentCache.setCached(key, false);
                        currentCache.setStatus(key, DownloadStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the flag in private SharedPreferences named after the class, under "notfound_" plus
     * the filename. apply writes asynchronously, and the flag is only ever set to true.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; a null or empty filename is never marked.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            return preferences != null && preferences.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * A null cache removes the entry for that name, and an empty or null filename is ignored. The
     * map is created on first use and is concurrent because it is static and shared.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Called whenever the last open download ends and from onDestroy; it writes the current map
     * only if it changed since the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * The map is registered first so getCache(currentFilename) returns this map; saveFile then
     * picks it because the name is current.
     */
    private void saveCurrent() {
        registerCache(currentFilename, currentCache);
        saveFile(currentFilename);
    }

    /**
     * A strict comparison. A change in the same millisecond as the save start is treated as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the channel created in onCreate on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache").setContentTitle(
                    getString(R.string.status_downloading)).setCategory(
                            NotificationCompat.CATEGORY_SERVICE).setSmallIcon(
                    android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(
                    true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(final String filename) {
        // For a file other than the current one, the map comes from the registry. A name with no
        // registered map gives null, and startSaving then does nothing.
        startSaving(filename, currentFilename.equals(filename) ? currentCache : getCache(filename));
    }

    private void startSaving(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            // A save for a different file replaces savingFilename, so the saver receiver then
            // ignores results for the earlier file, and it never ends or queues anything.
            if (cache != null && !filename.equals(savingFilename)) {
                final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME", filename);
                savingFilename = filename;
                // savingTime is taken before the saver starts, so any change made after this
                // moment counts as unsaved even once the save succeeds.
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }

    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            // A second request for a file that is already loading is dropped. The loader is
            // started as an ordinary service, not a foreground one.
            if (!filename.equals(loadingFilename)) {
                final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(serviceIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * A registry miss installs an empty map, registers it and requests a load. In that case
     * keepPrevious has no effect and the old map's entries are not carried over. A hit adopts this
     * service's listeners and merges the old entries only when keepPrevious is set.
     */
    private void selectCache(final String filename, final boolean keepPrevious) {
        final AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            newCache.deleteListener = fileDeleteListener;
            newCache.statusListener = cacheStatusListener;
            if (keepPrevious && currentCache != null && newCache != currentCache) {
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Static, so other components can read a registered map without binding to the service.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * This and the other accessors return neutral defaults when currentCache is null, which is the
     * case after onDestroy.
     */
    @Override
    public CacheItem getItem(final String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem
                .empty();
    }

    @Override
    public String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public boolean hasItem(final String key) {
        return currentCache != null ? currentCache.hasItem(key) : false;
    }

    @Override
    public boolean isCached(final String key) {
        return currentCache != null ? currentCache.isCached(key) : false;
    }

    @Override
    public String getFilePath(final String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    /**
     * Reads straight from the current map, like the overridden accessors, but is not part of
     * AudioCacheControl.
     */
    public String getPartialPath(final String key) {
        return currentCache != null ? currentCache.getPartialPath(key) : "";
    }

    /**
     * Null-safe for both the set and the key, so release paths may pass a null key.
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A URI that is already pending returns true at once and starts nothing. Otherwise the
     * foreground notification starts only when a download is started.
     */
    @Override
    public boolean download(final String fromUri, final boolean overwrite, boolean forPlayback,
                            PendingIntent playbackIntent) {
        if (!isPending(fromUri)) {
            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                // A cached entry whose file no longer exists falls through and is downloaded
                // again. The READY status set here fires the status listener and so marks the data
                // changed.
                if (!overwrite && currentCache.isCached(fromUri)) {
                    final String toPath = currentCache.getPath(fromUri);
                    final File file = new File(toPath);
                    if (file.exists()) {
                        currentCache.setStatus(fromUri, DownloadStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                // Returns false without starting anything when storage is unavailable, and also
                // when the URI is null or empty or there is no current map.
                if (CacheSettings.isStorageAvailable()) {
                    final NotificationCompat.Builder builder = getNotificationBuilder();
                    // The foreground notification and the count increment come before the
                    // downloader starts, so the count already covers the download when its first
                    // broadcast arrives.
                    startForegroundNotification(builder.setContentText("").build());
                    currentCache.setStatus(fromUri, DownloadStatus.QUEUED);
                    new File(currentCache.getDirectory()).mkdirs();
                    // createPath fills in the path, which is stored on the item and then read back
                    // for the TO_PATH extra.
                    final String toPath = currentCache.createPath(fromUri);
                    currentCache.setPath(fromUri, toPath);
                    final Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.TO_PATH", currentCache.getPath(fromUri));
                    serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.AUTOPLAY", forPlayback);
                    // The current filename travels with the request, so its broadcasts can be
                    // matched to this map even after another file becomes current.
                    serviceIntent.putExtra(
                            "com.dralerio.lagureggaecoverterbaru.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.TIMESTAMP", System
                            .currentTimeMillis());
                    if (playbackIntent != null) {
                        serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.AUTOPLAY_INTENT", playbackIntent);
                    }
                    serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.OVERWRITE", false);
                    // text/html is listed as unacceptable, so a server that answers with a web
                    // page instead of audio does not produce a cached file.
                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra(
                            "com.dralerio.lagureggaecoverterbaru.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    startService(serviceIntent);
                    // The key is marked pending only after the downloader has been started; the
                    // duplicate check at the top relies on this entry.
                    addPending(fromUri);
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean queueDownload(final String fromUri) {
        // A plain queued download: no overwrite, no auto-play and no playback intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public void setItemFlag(final String key, final boolean flag) {
        if (currentCache != null) {
            currentCache.setCached(key, flag);
        }

    }

    public void setProgress(final String key, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public void setProgressWithStatus(final String key, final int progress, final DownloadStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public void setStatus(final String key, final DownloadStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key,  status);
        }
    }

    /**
     * Only QUEUED and DOWNLOADING items get a cancel request. No state changes here; pending and
     * foreground release happen when a result broadcast arrives.
     */
    @Override
    public void cancelDownload(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            final DownloadStatus status = currentCache.getStatus(key);
            if (status == DownloadStatus.QUEUED
                    || status == DownloadStatus.DOWNLOADING) {
                final Intent serviceIntent = new Intent("com.dralerio.lagureggaecoverterbaru.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI", key);
                serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.TIMESTAMP", System
                        .currentTimeMillis());
                serviceIntent.putExtra(
                        "com.dralerio.lagureggaecoverterbaru.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                startService(serviceIntent);
            }
        }
    }

    /**
     * filename must not be null. The same name does nothing. With no file selected yet, the
     * placeholder entries are merged into the new file's map. Otherwise the current map is saved
     * and replaced without merging. With no current map, the new map is selected directly.
     */
    public void setActiveFile(final String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(filename, false);
        }
    }

    /**
     * filename must not be null. Nothing is sent for a file marked not found or for the current
     * file; the loader receiver's merge branch handles the reply.
     */
    public void mergeAndDelete(final String filename) {

        if (filename.length() > 0) {
            if (!isMarkedNotFound(AudioCacheService.this, filename)) {

                if (!filename.equals(currentFilename)) {
                    final Intent serviceIntent = new Intent(this,
                            AudioCacheLoader.class);
                    serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME", filename);
                    serviceIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.MERGE_AND_DELETE", true);
                    startService(serviceIntent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The low-importance channel has
        // lights, vibration and badges turned off and hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map created at field initialisation has no status listener, so one is attached here.
        // A map equal to AudioCacheMap.EMPTY is replaced by a fresh one first.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
        }
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered only once. The loading and saving names start empty together
        // with their receivers, because the receivers compare against them.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter(
                    "com.dralerio.lagureggaecoverterbaru.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dralerio.lagureggaecoverterbaru.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dralerio.lagureggaecoverterbaru.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dralerio.lagureggaecoverterbaru.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dralerio.lagureggaecoverterbaru.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver,
                    downloaderFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter(
                    "com.dralerio.lagureggaecoverterbaru.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dralerio.lagureggaecoverterbaru.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dralerio.lagureggaecoverterbaru.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver,
                    saverFilter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter(
                    "com.dralerio.lagureggaecoverterbaru.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dralerio.lagureggaecoverterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dralerio.lagureggaecoverterbaru.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dralerio.lagureggaecoverterbaru.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver,
                    loaderFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter(
                    "com.dralerio.lagureggaecoverterbaru.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dralerio.lagureggaecoverterbaru.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dralerio.lagureggaecoverterbaru.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver,
                    updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. That save's SAVED result is therefore
        // never received, and lastSaveTime is not updated by it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching the listeners keeps the map, which stays in the static registry, from calling
        // back into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START and SET_ITEM only start the service and change no state; the other actions map
        // onto the public methods of the same purpose.
        final String action = intent.getAction();
        if (action.equals("com.dralerio.lagureggaecoverterbaru.AudioCache.action.START")) {
        } else if (action.equals("com.dralerio.lagureggaecoverterbaru.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME");
            // A missing or empty filename falls back to the current file; if there is none,
            // saveFile receives the empty or null name and nothing is saved.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            final boolean onlyIfChanged =
                    intent.getBooleanExtra("com.dralerio.lagureggaecoverterbaru.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is newer than
            // lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.dralerio.lagureggaecoverterbaru.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.dralerio.lagureggaecoverterbaru.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dralerio.lagureggaecoverterbaru.AudioCache.action.DOWNLOAD")) {
            final String fromUri =
                    intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI");
            final boolean overwrite =
                    intent.getBooleanExtra("com.dralerio.lagureggaecoverterbaru.extra.OVERWRITE", false);
            final boolean forPlayback =
                    intent.getBooleanExtra("com.dralerio.lagureggaecoverterbaru.extra.AUTOPLAY", false);
            final PendingIntent playbackIntent =
                    intent.getParcelableExtra("com.dralerio.lagureggaecoverterbaru.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, forPlayback, playbackIntent);
        } else if (action.equals("com.dralerio.lagureggaecoverterbaru.AudioCache.action.DELETE")) {
            deleteCached(intent
                    .getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Receives each status change after it has been broadcast; it is called only when set.
     */
    private StatusListener listener;
}
