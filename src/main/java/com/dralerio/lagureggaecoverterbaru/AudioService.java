package com.dralerio.lagureggaecoverterbaru;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of a playlist with a MediaPlayer: bundled assets, local files, remote files (from the
 * audio cache when downloaded) and live streams. Clients bind through a {@link LocalBinder}, send the
 * actions below with startService, and hear back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Also copied into the current playlist on every setState call.
     */
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.example.lagureggaecoverterbaru.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Name under which AudioCacheService holds the map of downloaded tracks.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the playlist managers' static calls; touched on the main thread only. */
    private static AudioService instance;

    /** Where the next prepared track starts, in ms; used once. */
    public int startPosition;

    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    /** Whether the track being prepared starts once ready; a command to play sets it, PAUSE clears it. */
    private boolean autoPlay;
    /** A PLAY waiting for its playlist to be loaded by the playlist manager; index -1 when none waits. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, holding this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and unknown actions do nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, NEXT leaves the player as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // An empty playlist is skipped; previous() is called without checking its result.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the service is not restarted until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player before the Stopped state is sent.
        release();
        setState(PlayerState.Stopped);
        // Cleared only when it still points to this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A playlist read by a playlist manager (on its worker thread): plays the track of a PLAY that waits for it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Moves to the main thread, where instance and the pending fields are used; the service
        // may be gone by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playPending(loaded);
                }
            }
        });
    }

    /**
     * A playlist expanded by a playlist manager: plays the track of a PLAY that waits for it.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void playPending(Playlist loaded) {
        // Plays only when the loaded playlist is the one a PLAY waits for and still has its index;
        // other loads are ignored. pendingIndex is cleared first, so a second load does not play
        // again.
        if (loaded != null && pendingIndex >= 0 && TextUtils.equals(pendingPlaylistId, loaded.id)
                && loaded.hasIndex(pendingIndex)) {
            int index = pendingIndex;
            pendingIndex = -1;
            setPlaylist(loaded);
            play(index);
        }
    }

    private void handlePlay(Intent intent) {
        // Without TRACK_INDEX the playlist's current track plays. With no playlist the index is
        // -1, and play() stops.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        if (intent.hasExtra(EXTRA_PLAYLIST_ID)) {
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A different playlist: the PLAY is kept and the playlist manager is asked to load it,
            // and onPlaylistLoaded finishes it. A cancelled load intent drops the wait.
            if (playlist == null || !TextUtils.equals(playlist.id, id)) {
                pendingPlaylistId = id;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    pendingIndex = -1;
                }
                return;
            }
        }
        // The activity moves the playlist's index before it sends PLAY, so the track is compared, not the index.
        boolean sameTrack = playlist != null && AudioItem.isSameTrack(playlist.getItem(index), currentItem);
        // A paused track resumes in place, keeping its position, instead of being reopened.
        if (sameTrack && state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        } else if (sameTrack && state == PlayerState.Preparing) {
            // The same track is still preparing: it only needs to start once ready.
            autoPlay = true;
        } else {
            if (playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.hasIndex(index)) {
                // A chosen track starts a new shuffled order, so every track plays once after it.
                playlist.setCurrentIndex(index);
                playlist.shuffle();
            }
            play(index);
        }
    }

    /**
     * Opens the track at index of the playlist and prepares it; it starts once prepared.
     */
    private void play(int index) {
        // Releases first so no two players exist; release also drops a PLAY that waits for its
        // playlist.
        release();
        if (playlist == null || !playlist.hasIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // TRACK_CHANGED goes out only for a different track; the now-playing text is sent every
        // time.
        boolean trackChanged = !item.isSameTrack(currentItem);
        currentItem = item;
        if (trackChanged) {
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        }
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running while playing with the screen off; this needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder, when it has one.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.path : folder + "/" + item.path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player needs the descriptor only during setDataSource, so it is closed
                // straight after.
                fd.close();
            } else {
                String cached = getCachedPath(item.path);
                // A remote track without a downloaded copy streams; a cached copy plays from its
                // file.
                streaming = cached == null && item.isRemote();
                player.setDataSource(cached != null ? cached : item.path);
            }
            // A PAUSE during preparation clears this again; see onPrepared.
            autoPlay = true;
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open stops playback and broadcasts ERROR with the track's name.
            fail(item);
        }
    }

    /**
     * The downloaded file of a remote track, or null when the audio cache does not hold it.
     */
    static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(url)) {
            String path = cache.getPath(url);
            // A cached entry whose file has been deleted from storage is streamed again.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // Preparation goes on, but the track will not start once ready.
            autoPlay = false;
        }
    }

    private void stop() {
        release();
        // A start position set earlier does not carry over to the next track after a stop.
        startPosition = 0;
        setState(PlayerState.Stopped);
        // Ends the started service; it stays alive while clients remain bound.
        stopSelf();
    }

    /** Releases the player; a PLAY still waiting for its playlist is dropped, as a newer command replaces it. */
    private void release() {
        pendingIndex = -1;
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void fail(AudioItem item) {
        // Stops first, so Stopped is broadcast before ERROR. The message uses the title, or the
        // path when the title is empty.
        stop();
        String name = TextUtils.isEmpty(item.title) ? item.path : item.title;
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play_track, name)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks before starting, so the track begins at the requested position; startPosition is
        // used only once.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        if (autoPlay) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            // Prepared but not started counts as Paused, so a later PLAY resumes it with start().
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Plays the next track when advance allows it; otherwise the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so onCompletion is not called after it.
        fail(currentItem);
        return true;
    }

    private void setState(PlayerState newState) {
        if (playlist != null) {
            // The playlist always gets the state, even when it has not changed; the broadcast goes
            // out only on a change.
            playlist.playerState = newState;
        }
        if (state != newState) {
            state = newState;
            // PLAYER_TYPE is always 0 here.
            broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                    .putExtra(PREFIX + "extra.STATE", newState.name())
                    .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A newly set playlist takes the player's state; the held track stays until play is
        // called.
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track the player holds, which may differ from the playlist's current one after setPlaylist. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title with its artist, album and year, or the "no track" text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Example: title "A", artist "B", empty album and year "1999" give "A (B, 1999)". With an
        // empty title the details are dropped and "" is returned.
        String text = currentItem.title != null ? currentItem.title : "";
        List<String> details = new ArrayList<String>();
        for (String detail : new String[]{currentItem.artist, currentItem.album, currentItem.year}) {
            if (detail != null && detail.length() > 0) {
                details.add(detail);
            }
        }
        return text.length() > 0 && !details.isEmpty() ? text + " (" + TextUtils.join(", ", details) + ")" : text;
    }

    public PlayerState getState() {
        return state;
    }

    /** True while the service runs: from onCreate until onDestroy. */
    public boolean isActive() {
        return instance == this;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** True once a track is prepared: its position and duration are known. */
    public boolean hasMedia() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public int getPosition() {
        // -1 while preparing, as the position is not known yet; 0 when stopped.
        return hasMedia() ? player.getCurrentPosition() : state == PlayerState.Stopped ? 0 : -1;
    }

    public int getDuration() {
        // -1 until a track is prepared.
        return hasMedia() ? player.getDuration() : -1;
    }

    /** Seeks the prepared track, or sets where the track being prepared starts. */
    public void seekTo(int ms) {
        if (hasMedia()) {
            player.seekTo(ms);
        } else {
            startPosition = ms;
        }
        // POSITION_CHANGED is sent in both cases, with the requested position.
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the mode is not stored, and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
