/*
 * Loads, expands and saves a playlist on an IntentService worker thread, records each step as a
 * status name in private SharedPreferences, and reports results through local broadcasts.
 * onHandleIntent runs LOAD, EXPAND and SAVE one intent at a time. CANCEL is acted on in
 * onStartCommand, which runs on the main thread when the intent arrives, while other intents wait
 * in the queue. That path sets a flag and cancels whatever loader or expander the worker is using.
 * The loaded or expanded playlist lives in a static field, so EXPAND and SAVE need a prior
 * successful LOAD or a call to setCurrentPlaylist. Static helpers read the stored status, so other
 * components can check progress without binding to the service.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio596280_PlaylistManager extends IntentService {

    /**
     * Preferences key under which setStatus stores the status enum name and getStatus reads it
     * back.
     */
    private static final String STATUS = "STATUS";
    /**
     * Prefix shared by the preferences file name, every action, every extra and every broadcast
     * action below.
     */
    private static final String PACKAGE_NAME = "com.example.lagureggaecoverterbaru";
    private static final String PREFERENCES_NAME =
            PACKAGE_NAME + ".Audio596280.PlaylistManager";
    private static final String ACTION_PREFIX =
            PACKAGE_NAME + ".Audio596280.PlaylistManager.";
    /**
     * Request actions, matched in onHandleIntent and, for CANCEL, in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME =
            PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered with it in
     * this process get them; LOADED, NOT_LOADED and ERROR are package-visible so such receivers
     * can build filters for them.
     */
    static final String ACTION_PLAYLIST_LOADED =
            PACKAGE_NAME + ".Audio596280.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            PACKAGE_NAME + ".Audio596280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            PACKAGE_NAME + ".Audio596280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            PACKAGE_NAME + ".Audio596280.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR =
            PACKAGE_NAME + ".Audio596280.PlaylistManager.broadcast.ERROR";
    /**
     * Static, so it is shared by every instance of the service and outlives a single instance
     * while the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save, and the expander for each expand; kept in fields so
     * onStartCommand and onDestroy can cancel the work in progress from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once it is set, each later
     * LOAD or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio596280_PlaylistManager() {
        // Name given to the worker thread.
        super("Audio596280_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context,
                                   final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio596280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
        // maxAge > 0, so the file is read however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the file opened, was neither cancelled nor failed, and is fresh
     * enough. Otherwise it returns null, and the status becomes STALE, NOT_FOUND or ERROR_LOADING,
     * or stays LOADING when the loader reports cancelled or failed. Example: with maxAge
     * 86,400,000 and a timestamp 90,000,000 ms ago, age > maxAge, so the result is STALE and null.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Captured before opening, so the age is measured from when the load started.
                final long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (! loader.isCancelled()
                        && ! loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale when
                    // a max age is set.
                    if (maxAge > 0L
                            && (age < 0L
                            || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent stores the playlist in
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status through any ContextWrapper, so it works outside the service; returns
     * UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if the
     * stored text is not an enum constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null
                && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE will use, without running LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty name fails at once; the error broadcast then carries
        // only the ERROR_SAVING status, plus the name when it is not null.
        if (playlist == null
                || fileName == null
                || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field, so a CANCEL that arrives during the write marks this
            // save loader as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // The SAVED broadcast is sent only after the status is stored, so a receiver
                    // that calls getStatus sees SAVED.
                    broadcastPlaylistSaved(fileName);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError reads it to fill EXTRA_STATUS.
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit stores the change synchronously; setStatus is called only from the worker
                // thread, so this does not block the main thread.
                edit.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which step failed or was
        // cancelled; file name and playlist id are added only when not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, which can still hold a value written by an earlier
     * instance or an earlier process.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here so the broadcast helpers can use it on the worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write can finish; only a load or write
        // whose state shows reading or writing is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading()
                        || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // The expander is cancelled only while it is running or pending.
            if (expander.isRunning()
                    || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one queued intent at a time, after onCreate.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the name is checked, so observers see the attempt even
                // when it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        (24L * 60L * 60L * 1000L));
                if (fileName == null
                        || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Since && binds tighter than ||, this reads: flag set, or loader cancelled,
                    // or an expander left over from an earlier EXPAND was cancelled.
                    if (cancelled
                            || loader != null
                            && loader.isCancelled()
                            || expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        // Null here means STALE, NOT_FOUND, ERROR_LOADING or an unfinished load,
                        // and the NOT_LOADED broadcast passes that status on.
                        if (playlist != null) {
                            final Intent returnIntent = new Intent();
                            returnIntent.setAction(ACTION_PLAYLIST_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            returnIntent.putExtra(
                                    EXTRA_FILENAME,
                                    fileName);
                            returnIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(returnIntent);
                        }
                        else {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on currentPlaylist, so without a prior LOAD or setCurrentPlaylist
                // it fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // Kept in a local so the error broadcasts below can name the source playlist
                    // after currentPlaylist may have changed.
                    final String playlistId = sourcePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four string-array resource ids must be given; missing extras default to
                    // 0.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // filename is not obligatory.
                    final boolean save = ! "".equals(fileName)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else {
                        if (sourcePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the source id and title and copies the other
                                // metadata. It then expands the four parallel arrays into a new
                                // playlist.
                                expander = new Playlist.PlaylistExpander(
                                        sourcePlaylist.id,
                                        sourcePlaylist.title);
                                if (expander != null) {
                                    final String[] files =
                                            resources.getStringArray(filesResId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    expander.description = sourcePlaylist.description;
                                    expander.sourceUri = sourcePlaylist.sourceUri;
                                    expander.imageUri = sourcePlaylist.imageUri;
                                    expander.category = sourcePlaylist.category;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion wins over any
                    // result it built.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            // On success the status is EXPANDED, AudioService is told, and the new
                            // playlist replaces currentPlaylist before the broadcast. An optional
                            // save then moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            final Intent returnIntent = new Intent();
                            returnIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(returnIntent);
                            if (save) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes currentPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // Runs on the main thread as each intent arrives, so a cancel can take effect while the
        // worker is still busy with earlier work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers work that has not created a loader or expander yet. The loader
                // state and expander.cancel stop work already in progress. stopSelf then leads to
                // onDestroy, which cancels again.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass also queues the intent, so CANCEL reaches onHandleIntent too, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
