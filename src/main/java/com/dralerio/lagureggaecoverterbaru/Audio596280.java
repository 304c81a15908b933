/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback by sending intents to AudioService while mirroring its state in the UI. The
 * playlist is built in one of two ways: straight from resource arrays, or through the
 * Audio596280_PlaylistManager service, which loads, expands or saves it and reports back through
 * local broadcasts to PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService
 * and registers three local receivers; onStop undoes all of that, so service references and
 * broadcasts are live only between the two calls. Shuffle and repeat modes are stored in a shared
 * preferences file and read back on every query, while the list scroll position goes into the
 * activity's own preferences. Context menu groups route a track index to ringtone setting (after
 * write-settings and storage permission steps), sharing, track-info dialogs fed by background
 * tasks, and cache download or delete requests.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio596280 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this activity and read only by isParentReachable, which checks
     * it for the "material" style.
     */
    private static AndromoActivity.EmbedStyle embedStyle = new AndromoActivity.EmbedStyle();

    /**
     * -1 means no theme has been chosen yet; onCreate replaces it with the default theme, and the
     * share fallback text passes it to ResourceHelper.getAppName.
     */
    int themeResId = -1;

    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate. STATE_GETTING_TRACK_INFO holds the pending AudioItem parcelable, not a flag; its
     * presence marks a track-info fetch that was in progress.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * The playlist file name is sent with every LOAD, SAVE and EXPAND request and with the reload
     * intent built for download-then-play. The cache file name is merged into the cache service's
     * active file once that service connects.
     */
    private static final String FILENAME_PLAYLIST = "Audio596280_playlist.json";
    private static final String FILENAME_CACHE = "Audio596280_cache.dat";

    /**
     * Integer extra on the launching intent naming a track index to start automatically; -1 when
     * absent.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Given to every expander built here, so playlists from resources and from the manager share
     * one id, which is what isSamePlaylist comparisons against the service's playlist rely on.
     */
    private static final String PLAYLIST_ID = "Audio596280/playlist_1";

    /**
     * The two mode keys live in the play-mode preferences file and hold enum constant names.
     * PREF_LAST_INDEX and PREF_PLAYER_STATE go into the activity's own getPreferences file
     * instead.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_LAST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Managed dialog ids: showDialog passes them to onCreateDialog once and onPrepareDialog on
     * each show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes 1 to 3 equal the context-menu group ids, because
     * setRingtoneWithPermission uses the group number directly as the request code and
     * onRequestPermissionsResult maps it back to a RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings, matched in
     * onActivityResult.
     */
    private static final int MANAGE_WRITE_SETTINGS_CODE = 50;

    private static boolean defaultEnabled = true;

    private int toolbarColor;
    /**
     * A ringtone request waiting for a permission decision: media type is a context-menu group (1
     * ringtone, 2 notification, 3 alarm) and the index is a playlist position. -1 in either means
     * nothing is pending; every cancel, refusal and completion path resets both.
     */
    private int pendingMediaType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Null until audioServiceConnection connects. audioServiceBinding stays true from bindService
     * until onStop, so repeated onStart calls do not bind twice.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Set when the cache service connects; while null, cache actions fall back to startService
     * intents or are skipped.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True when Playlist.exists finds the track resources; then the playlist comes through the
     * manager service and is written back to file in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * When set and no specific autoplay track is given, track 0 starts once the service and
     * playlist are both ready; onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the options menu exists and when the refresh item has been removed, which
     * happens when needRefreshAction is false. startProgressWhenReady records a spinner request
     * made while the item was missing, so onCreateOptionsMenu can show it later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * pendingTrackItem is non-null while a track-info fetch is underway; it is saved across
     * recreation so the fetch can be restarted.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    /**
     * At most one cache reconciliation pass is held here; startCacheStatusTask starts a new one
     * only while this is null.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Content of the track-info dialog, filled in showTrackInfo, read in onPrepareDialog, and
     * saved and restored with instance state together with the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * isNewBadHtml compares a stream path against this; when they are equal, a live track's info
     * dialog skips the metadata fetch and shows empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * One toast is created lazily and reused, so a new mode message replaces the text of the one
     * on screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Both are recomputed by applyThemeColors; activeColor tints the main controls and texts,
     * inactiveColor tints shuffle and repeat indicators when those modes are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Views looked up lazily; seekBar and trackTitleView are cleared in onStop and looked up again
     * on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Toggled by titleBlinker on each run to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleVisible = false;

    /**
     * Gate the ringtone, notification, alarm and share context-menu entries and the share action
     * in the toolbar.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Created as the activity is built, so it posts to the thread that built the activity;
     * track-info results are posted through it before touching views or dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track index to start once playback is possible; consumed by refreshPlaylistView or the
     * service connection and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Mirrors the text last put in the track title view, kept even when that view is missing, so
     * it can be saved and compared with the no-track placeholder.
     */
    private String statusText;
    private AudioCacheControl cacheItemReceiverTarget;

    /**
     * Builds share text as "title (artist, album, year)" keeping only non-empty parts, appends the
     * path when the item asks for it, and falls back to the bare path when there is no title.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The result
     * is always passed through the listening_to format string, even when item is null and the
     * inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                s = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is added only when at least one of artist, album or year
                // is present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";

                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                // The path is appended after a space only when the item's showPath allows it; with
                // a title present s is never empty here.
                if (item.showPath()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.path;
                }
            } else {
                // Without a title the path alone is used; with neither, s stays empty.
                String path = item.path;
                if (path != null && path.length() > 0) {
                    s = item.path;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Remembers which media type and track to set, then asks the user to open the system
     * write-settings screen; the answer comes back in onActivityResult under
     * MANAGE_WRITE_SETTINGS_CODE.
     */
    private void requestWriteSettings(int mediaType, int trackIndex) {
        pendingMediaType = mediaType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any other button clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" data URI makes the settings screen show this app's
                                // write-settings toggle.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_CODE);
                                break;
                            default:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button also drops the pending request, so a
                    // later result cannot act on stale values.
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Any type other than RingtoneManager's ringtone, notification and alarm throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        String mediaTypeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                mediaTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                mediaTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                mediaTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return mediaTypeName;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Always returns "audio_event"; callers discard it.
     */
    private static String getAnalyticsEventName() {
        // Always "audio_event". The callers discard it.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shuffle and repeat modes are stored here, in a named file shared by every activity that
     * opens it, separate from the per-activity preferences used for scroll position.
     */
    private SharedPreferences getPlayModePreferences() {
        return getSharedPreferences("com.example.lagureggaecoverterbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS_CODE:
                if (canWriteSettings()) {
                    // Both pending values must be set; setRingtoneWithPermission may still go on
                    // to request storage permission before anything is written.
                    if (pendingMediaType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingMediaType, pendingTrackIndex);
                    }
                } else {
                    pendingMediaType = -1;
                    pendingTrackIndex = -1;
                }
            // The write-settings branch has no break, so control continues here and the superclass
            // also receives that result.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given this activity's playlist first, so the PLAY
                        // intent's TRACK_INDEX refers to it; the index is the playlist's current
                        // one, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.example.lagureggaecoverterbaru.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.example.lagureggaecoverterbaru.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        // Both calls return values that are discarded, so they change no state.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        break;
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        break;
                    }
                    break;
                case R.id.prev:
                    // When the service already plays this playlist, it moves to the previous track
                    // itself. Otherwise only the local current index moves and the list is
                    // redrawn; no playback starts.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        break;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Same split as previous: the service advances when it owns this playlist,
                    // otherwise the local playlist advances with reason MANUAL and only the list
                    // is redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        break;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Flips between SEQUENTIAL and SHUFFLE based on the stored mode and shows a
                    // toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                    // persisted and toasted by setRepeatMode.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            case 1:
                // Groups 1, 2 and 3 set the ringtone, notification sound and alarm sound; the
                // group number itself becomes the pending media type. Without system
                // write-settings permission the user is first asked through requestWriteSettings.
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                        break;
                    }
                    requestWriteSettings(1, index);
                    break;
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                        break;
                    }
                    requestWriteSettings(2, index);
                    break;
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                        break;
                    }
                    requestWriteSettings(3, index);
                    break;
                }
                break;
            case 4:
                // Shares the selected track's text from buildNowPlayingText, falling back to the
                // app name; a missing playlist or item only shows an error toast and starts
                // nothing.
                if (showShareItem) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                break;
            // Groups 14 and 15 both start the selected track through playTrack.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only when the service is bound, holds this same playlist and the
                // index is valid; start position and autoplay are reset first so the service does
                // not resume elsewhere.
                if (audioService != null &&
                        ((this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist()))
                        && this.playlist.isItemAt(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null &&
                        ((this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist()))
                        && this.playlist.isItemAt(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets saved progress for a track. For the service's current playlist it also
                // seeks the player to 0; otherwise only the cached progress changes, and only when
                // the cache service is bound. The list is redrawn only if something was reset.
                if (audioService != null && this.playlist != null) {
                    boolean needsListRefresh = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isItemAt(index)) {
                        this.audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getPath(index), 0);
                        }
                        needsListRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getPath(index), 0);
                            needsListRefresh = true;
                        }
                    }
                    if (needsListRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                break;
            case 19:
                // Deletes the cached copy of the selected track, directly through the bound cache
                // service or, when unbound, with a DELETE intent carrying the track path.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.dralerio.lagureggaecoverterbaru.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI", audioItem.path);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(audioItem.path);
                        }
                    }
                }
                break;
            case 11:
                // Download-then-play, offered only for remote, non-live items. A PLAY intent for
                // AudioService is wrapped in a PendingIntent and handed to the cache service, so
                // playback can be triggered by that service when it chooses.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents with the same request code and equal intents resolve to
                        // the same token.
                        int autoPlayRequestCode = IdGenerator.nextId();
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.example.lagureggaecoverterbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.lagureggaecoverterbaru.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.example.lagureggaecoverterbaru.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.example.lagureggaecoverterbaru.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        playIntent.putExtra("com.example.lagureggaecoverterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio596280_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.lagureggaecoverterbaru.extra.TITLE", title);
                        }
                        // A nested PendingIntent that reloads the saved playlist file travels with
                        // the play request, along with the manager's action prefix and the
                        // playlist id, so the service side has what it needs to rebuild the
                        // playlist.
                        Intent loadIntent = Audio596280_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
                        playIntent.putExtra("com.example.lagureggaecoverterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                        loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                autoPlayRequestCode, playIntent, 0);

                        if (autoPlayIntent != null) {

                            // With the cache service bound the download is requested directly;
                            // otherwise the same request is sent as a DOWNLOAD intent with
                            // AUTOPLAY true and the PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.path, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.dralerio.lagureggaecoverterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI",
                                        audioItem.path);
                                downloadIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dralerio.lagureggaecoverterbaru.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);

                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queues a plain download with no autoplay for remote, non-live items, directly
                // when the cache service is bound or by a DOWNLOAD intent otherwise.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {

                        if (audioCacheService == null) {
                            final Intent downloadItemFromUri = new Intent(
                                    "com.dralerio.lagureggaecoverterbaru.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadItemFromUri.putExtra("com.dralerio.lagureggaecoverterbaru.extra.FROM_URI",
                                    audioItem.path);
                            downloadItemFromUri.putExtra("com.dralerio.lagureggaecoverterbaru.extra.AUTOPLAY", false);

                            startService(downloadItemFromUri);
                        } else {
                            audioCacheService.queueDownload(audioItem.path);
                        }
                        break;
                    }
                    break;
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with it unbound the selection does
                // nothing.
                if (this.playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.path);
                    }
                }
                break;
            case 6:
                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the actual info fetch.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Any group matched above returns true, even when nothing happened because a show flag was
        // off or a lookup failed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596280_activity_title);

        // The stub becomes the music controls layout; NO_ID keeps the inflated root's own id, and
        // if nothing is inflated the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play and pause are cached in fields because updatePlayButtons switches their visibility;
        // the other buttons only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not resize the list itself, so
        // adapter updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = ResourceHelper.getDefaultTheme(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pending item means a track-info fetch was running when the activity was
            // destroyed; this affects the load age chosen below.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the last status text back into the title view; setTrackTitleText also restores
            // the statusText field.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not already loading or expanding, the playlist source is chosen: with
        // track resources present it is loaded from the saved file, otherwise it is built now from
        // the resource arrays and shown immediately.
        if (!Audio596280_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.exists(this, R.array.Audio596280_track_types, R.array.Audio596280_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Max age is 0 when a track-info dialog is shown or pending, otherwise one day: 24
                // * 60 * 60 * 1000 = 86,400,000 ms.
                startPlaylistManagerLoad(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // The direct build takes files, titles, descriptions and types from resource
                // arrays and takes shuffle and repeat from the stored preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander = expander.withResources(this, R.array.Audio596280_track_files,
                        R.array.Audio596280_track_titles, R.array.Audio596280_track_descriptions,
                        R.array.Audio596280_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy only a fresh launch recomputes the expandable flag; a
            // recreated activity keeps the restored one. An ongoing expansion shows the refresh
            // spinner.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.exists(this, R.array.Audio596280_track_types, R.array.Audio596280_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio596280_PlaylistManager.isExpanding(this)) {
                showMenuRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel only cleans up when a task is recorded; a null task leaves the
                        // pending item and dialog as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // treated as open in saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that refreshMenuItem is
            // available.
            if (startProgressWhenReady) {
                showMenuRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded list arrives.
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // With media loaded, the share text comes from the service's now-playing text
                // (skipped when it equals the no-track placeholder) plus the path when allowed;
                // otherwise from the local playlist's current item.
                if (audioService != null && audioService.hasMedia()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.showPath()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.path;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // With no usable text the share falls back to "listening to" the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView t;
        String str;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, stream info, description) is shown
                // with its heading and divider only when its text is non-empty, and hidden
                // entirely otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        t = trackInfoView.findViewById(R.id.title_text);
                        if (t != null) {
                            str = trackInfoTitle;
                            if (str != null && str.length() > 0) {
                                t.setText(trackInfoTitle);
                            } else {
                                // An empty title shows a placeholder rather than a blank line.
                                t.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        t = trackInfoView.findViewById(R.id.artist_text);
                        str = trackInfoArtist;
                        if (str != null && str.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (t != null) {
                                t.setText(trackInfoArtist);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (t != null) {
                                t.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        t = trackInfoView.findViewById(R.id.album_text);

                        str = trackInfoAlbum;
                        if (str != null && str.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (t != null) {
                                t.setText(trackInfoAlbum);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (t != null) {
                                t.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        t = trackInfoView.findViewById(R.id.year_text);

                        str = trackInfoYear;
                        if (str != null && str.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (t != null) {
                                t.setText(trackInfoYear);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (t != null) {
                                t.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        t = trackInfoView.findViewById(R.id.shoutcast_text);

                        str = trackInfoShoutcast;
                        if (str != null && str.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (t != null) {
                                t.setText(trackInfoShoutcast);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (t != null) {
                                t.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        t = trackInfoView.findViewById(R.id.description_text);

                        str = trackInfoDescription;
                        if (str != null && str.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (t != null) {
                                t.setText(trackInfoDescription);
                                t.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the dialog is laid out;
                                    // scrolling now would have no content height to scroll into.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (t != null) {
                                t.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:

                if (pendingTrackItem != null) {
                    AudioItem pendingItem = pendingTrackItem;
                    // Live streams fetch stream metadata unless the path equals lastBadHtml, in
                    // which case the dialog opens at once with empty stream info.
                    if (pendingItem.source.isLive()) {
                        String m3u = pendingItem.path;
                        if (isNewBadHtml(m3u)) {
                            pendingTrackItem = pendingItem;
                            MetadataResultHandler resultHandler = new MetadataResultHandler(this, pendingItem);
                            MetadataTask task = new MetadataTask(resultHandler);
                            trackInfoTask = task;
                            task.execute(m3u);
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = pendingItem;
                        TrackInfoResultHandler resultHandler = new TrackInfoResultHandler(this, pendingItem);
                        // Asset tracks open a file descriptor from the app's assets, prefixed with
                        // the playlist folder when there is one: folder "music" and path "a.mp3"
                        // give "music/a.mp3".
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(resultHandler);
                            trackInfoTask = task;
                            try {
                                String path = pendingItem.path;
                                String trackFolder = playlist != null ? playlist.folder : null;
                                if (trackFolder != null && !"".equals(trackFolder)) {
                                    path = trackFolder + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new AssetFailureHandler(this, pendingItem));
                                }
                            }
                        } else {
                            // Any other item is read by ItemInfoTask from its path.
                            ItemInfoTask task = new ItemInfoTask(resultHandler);
                            trackInfoTask = task;
                            task.execute(pendingItem.path);
                        }
                    }
                } else {
                    // With no pending item, MissingItemHandler is posted to report it.
                    if (uiHandler != null) {
                        uiHandler.post(new MissingItemHandler(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                mi = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                int repeatOptionId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                }

                mi = subMenu.findItem(repeatOptionId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSIONS_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingMediaType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio596280_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistManagerLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is written only when non-null, so a missing key on restore means no
        // fetch was in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound) {
            if (!audioServiceBinding) {
                audioServiceBinding = true;

                // The START action and player type 0 go on the bind intent; audioServiceBinding is
                // set first so a second onStart before connection does not bind again.
                Intent intent = new Intent("com.example.lagureggaecoverterbaru.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.example.lagureggaecoverterbaru.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track and errors;
        // AudioServiceReceiver ignores all of them unless the service is playing this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagureggaecoverterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.example.lagureggaecoverterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.lagureggaecoverterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.lagureggaecoverterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.lagureggaecoverterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagureggaecoverterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.lagureggaecoverterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Playlist manager results; PlaylistManagerReceiver swaps in the new playlist or starts an
        // expansion depending on which one arrives.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the playback service connects this shows the idle state; once connected the
        // connection callback refreshes again.
        updateSeekBarAndTimes();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio596280_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart, and the spinner is
        // hidden because manager broadcasts will not arrive while stopped.
        trackTitleView = null;
        seekBar = null;
        hideMenuRefresh();
    }

    @Override
    protected boolean isParentReachable() {
        return embedStyle.isStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Moves the local current index, then, when both the adapter item and the service exist, hands
     * the playlist to the service and sends a PLAY intent with the index. The adapter, not the
     * playlist, supplies the item that decides whether anything is sent.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.lagureggaecoverterbaru.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is dropped so the next title update looks it up again.
            trackTitleView = null;
            // When the service is not bound yet, the same PLAY intent is used to bind; otherwise
            // the seek bar and times refresh at once.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent,
                        audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndTimes();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
     * turning shuffle on; the service's list is reshuffled only when it lacks a local playlist or
     * holds different items from it. The choice is then saved with a synchronous commit and
     * optionally toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService service = this.audioService;
        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPlayModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service and local playlist, updates the indicator, saves the
     * enum name synchronously and optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPlayModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. getMediaTypeName
     * throws for anything else.
     */
    private void setRingtone(int trackIndex, int type) {
        // External storage must be mounted; otherwise the toast names the media type via
        // getMediaTypeName.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            Playlist playlist = this.playlist;
            if (playlist != null) {
                // hasIndex guards getItem so an out-of-range index ends in the could-not-get-item
                // toast.
                if (playlist.hasIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams cannot become a ringtone, and a plain ringtone is refused on a
                    // device without telephony; notification and alarm sounds are still allowed
                    // there.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getMediaTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work from the item, the playlist folder and
                        // the type; it reports back with the RINGTONE_SET or ERROR broadcasts
                        // registered in onStart.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.example.lagureggaecoverterbaru.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.example.lagureggaecoverterbaru.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        setRingtoneIntent.putExtra("com.example.lagureggaecoverterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * req is the context-menu group (1, 2 or 3). Without storage permission it either explains and
     * asks, or asks directly, using req as the request code so onRequestPermissionsResult can map
     * it back. With permission it sets the ringtone at once and clears the pending pair.
     */
    private void setRingtoneWithPermission(int req, int index) {

        pendingMediaType = req;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingMediaType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingMediaType still equals req here, so the request
                                        // code matches the group.
                                        ActivityCompat.requestPermissions(Audio596280.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingMediaType);
                                        break;
                                    default:
                                        pendingMediaType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        req);
            }
        } else {
            // 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types; any
            // other value does nothing.
            switch (req) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingMediaType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into saved
     * state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * -1 means derive the active color from the toolbar theme; if that theme attribute is missing,
     * the previous active color stays. The inactive color blends the theme with the active color,
     * or equals it when no theme is found.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getColorFromTheme(ThemeUtils.resolveTheme(this, resId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.resolveTheme(this, resId), activeColor);
        }

        // Transport buttons and time texts use the active color; shuffle and repeat start at the
        // inactive color until their indicators are updated.
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With the menu item present the spinner replaces its action view now; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu shows it later.
     */
    private void showMenuRefresh() {
        boolean show = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
        } else {
            show = true;
        }
        startProgressWhenReady = show;
    }

    private void hideMenuRefresh() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * May be called from a fetch result off the UI thread: task and pending item are cleared at
     * once, while dialog and field updates are posted to uiHandler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String descString = "";
                    // ShoutcastInfo.empty() is compared by identity. Real stream info appends its
                    // description to the title after a blank line and builds a status block:
                    // online or offline, current and unique listeners, peak, max and bitrate, one
                    // per line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getDescription().length() > 0
                                ? item.title + separator +
                                separator + info.getDescription() : item.title;
                        descString = getString(info.online != 0
                                    ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = descString;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // description and scroll offset come from the item and reset to top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.path);
                }
            });
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores a fresh expander playlist with this screen's id, modes and class name as the
     * manager's current playlist, then asks the manager to expand it from the resource arrays and
     * save afterwards. The result comes back as PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {

        Intent intent = new Intent("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio596280_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio596280_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio596280_track_files);
        intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio596280_track_titles);
        intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596280_track_descriptions);
        intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596280_track_types);

        intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showMenuRefresh();
    }

    /**
     * Asks the manager to load the saved playlist if younger than maxAge milliseconds;
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, the latter triggering an expansion.
     */
    private void startPlaylistManagerLoad(long maxAge) {
        Intent intent = new Intent("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.action.LOAD", null,
                this, Audio596280_PlaylistManager.class);

        intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Needs currentTimeView already looked up; makes the time visible and starts the blinker,
     * which then alternates its visibility.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.hasIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on a device with telephony.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * False for a null path or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewBadHtml(String m3u) {
        return m3u != null && !m3u.equals(lastBadHtml);
    }

    /**
     * Requires the cache service to be bound as well as a non-empty path that exists on disk.
     */
    private boolean isCachedFilePresent(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(filePath).exists();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && (this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Scrolls to the stored first visible position, defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LAST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index under "currentTrack".
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LAST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates or updates the adapter, restores scroll, starts cache reconciliation and then
     * handles pending autoplay, which needs both playlist and service.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio596280);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            startCacheStatusTask();
            Playlist audioPlaylist = this.playlist;
            if (audioPlaylist != null && this.audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = audioPlaylist.isSamePlaylist(audioService.getPlaylist());

                    // Autoplay starts when the service is active, or paused on a different
                    // playlist; autoPlayTrack is consumed here whether or not it played.
                    if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean isSamePlaylist = audioPlaylist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Runs only with a playlist and a bound cache service, so it is called both after the list is
     * shown and after the cache service connects. Because the field is cleared only in onStop, at
     * most one pass runs between onStart and onStop.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask == null && playlist != null && audioCacheService != null) {
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = this;
            cacheStatusTask.execute();
        }
    }

    /**
     * The playlist is published to the manager's static slot before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.action.SAVE", null,
                this, Audio596280_PlaylistManager.class);
        intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Audio596280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Both callers set the playlist field to newPlaylist before calling, so matches
                // compares the service's list with the new one. If they differ and are not even
                // the same playlist, the service keeps its own list.
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the track being played;
                    // otherwise that track is looked up in the new list by item and then by path.
                    // Example: service index 3 holds a different track than it plays, and the
                    // played one is at position 5 of the new list, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.path);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the new playlist reflects whether
                // playback is running.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads the stored enum name with SEQUENTIAL as default; a stored name that is not a constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPlayModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same as loadShuffleMode for repeat, with OFF as default and the same exception on an unknown
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPlayModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The stored preference wins; the playlist, the service and SEQUENTIAL are consulted only when
     * the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        } else {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Shows pause instead of play only when playback is on and the service holds this playlist;
     * otherwise play is shown.
     */
    private void updatePlayButtons(boolean playing) {

        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);

            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);

            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain icon and differ only
     * in tint, active versus inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffle on only changes the tint, keeping whichever icon is present; off and unknown modes
     * reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the seek bar up afresh each call. When the service is missing or plays another
     * playlist, everything resets to the idle state with the no-track title; otherwise range,
     * position, times and title come from the service.
     */
    private void updateSeekBarAndTimes() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasMedia()) {

                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view was cached, no text is set, or
                    // the placeholder is showing, so a status or error message is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    // A position of -1 means the service has none; the bar then stays at 0 and the
                    // time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    position = audioService.getDuration();
                    setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    // While playing, progressUpdater is posted one second later and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the drag either way.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible; scheduling is left to
     * DelayedRunnable.
     */
    private DelayedRunnable titleBlinker = new DelayedRunnable(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Updates bar and time from the service and reposts itself every 1000 ms while the service
     * reports playing, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * On connect, stores the service, refreshes the controls, and reconciles playlists: a same-id
     * playlist in the service replaces the local object so both share one instance, and an empty
     * service receives the local list. Pending autoplay then runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference can yield null, which the checks below handle.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            audioServiceBound = true;

            updateSeekBarAndTimes();
            // A paused service on this playlist stops the blinker so the time stays visible.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioServiceBound = false;
        }
    };
    /**
     * On connect, the cache service switches to the shared "audio_cache.dat" file and merges this
     * screen's own cache file into it, then starts a reconciliation pass.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(FILENAME_CACHE);
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Drops the receiver target along with the bound flag.
            cacheItemReceiverTarget = null;
        }
    };

    /**
     * Background pass that reconciles cache entries with the playlist, the files on disk and the
     * current playback. It returns true when any entry changed, and onPostExecute then redraws the
     * list. It reads the activity's fields directly from the worker thread.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio596280 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean dirty = false;
            Playlist playlist = this.activity.playlist;
            if (playlist != null) {

                AudioCacheService cacheService = this.activity.audioCacheService;
                if (cacheService != null) {

                    // Both settings are read once per pass and apply to every track in it.
                    boolean cacheEnabled = CacheSettings.isCacheEnabled();
                    boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                    if (this.activity.audioService != null) {

                        boolean samePlaylist = this.activity.playlist.isSamePlaylist(
                                this.activity.audioService.getPlaylist());
                        // When the service plays a different playlist an empty item stands in for
                        // the current one; every later use of sameTrack is combined with
                        // samePlaylist.
                        AudioItem currentItem = samePlaylist
                                ? this.activity.audioService.getCurrentItem() : AudioItem.createEmpty();
                        int size = this.activity.playlist.size();

                        for (int i = 0; i < size; i++) {
                            if (isCancelled()) {
                                break;
                            }

                            AudioItem item = this.activity.playlist.getItem(i);
                            if (item != null) {
                                String path = item.path;
                                boolean sameTrack = item.isSameTrack(currentItem);

                                if (cacheService.hasItem(path)) {

                                    CacheItem cacheItem = cacheService.getItem(path);
                                    // Pinned entries are unpinned when caching is off or their
                                    // file is gone. Unpinned DOWNLOADED entries become pinned when
                                    // their file exists and reset to NONE otherwise; both
                                    // DOWNLOADED outcomes count as a change.
                                    if (cacheItem.pinned) {
                                        boolean changed = !(cacheEnabled
                                                && this.activity.isCachedFilePresent(cacheItem.filePath));

                                        if (changed) {
                                            cacheService.setItemFlag(path, false);
                                            dirty = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                        dirty = true;
                                        if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                                            cacheService.setItemFlag(path, true);
                                        } else {
                                            cacheService.setStatus(path, CacheItem.DownloadStatus.NONE);
                                        }
                                    }

                                    // Status comes from the entry fetched before the updates
                                    // above. QUEUED remote, non-live tracks are queued again when
                                    // auto-download is on; PLAYING or STREAMING entries that are
                                    // not the current track become STOPPED.
                                    CacheItem.DownloadStatus status = cacheItem.status;
                                    if (autoDownload && status == CacheItem.DownloadStatus.QUEUED) {
                                        if (item.isRemote() && !item.source.isLive()) {
                                            cacheService.queueDownload(item.path);
                                        }
                                    } else if ((status == CacheItem.DownloadStatus.PLAYING
                                            || status == CacheItem.DownloadStatus.STREAMING)
                                            && (!samePlaylist || !sameTrack)) {
                                        dirty = true;
                                        cacheService.setStatus(path, CacheItem.DownloadStatus.STOPPED);
                                    }
                                }

                                // The current track's status follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                                if (samePlaylist && sameTrack) {

                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            cacheService.setStatus(path, CacheItem.DownloadStatus.STREAMING);
                                        } else {
                                            cacheService.setStatus(path, CacheItem.DownloadStatus.PLAYING);
                                        }
                                        dirty = true;
                                    } else if (this.activity.audioService.isPaused()) {
                                        cacheService.setStatus(path, CacheItem.DownloadStatus.PAUSED);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a playback service, only the pinned and downloaded checks run;
                        // no playback statuses change.
                        int size = this.activity.playlist.size();
                        for (int i = 0; i < size; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = this.activity.playlist.getItem(i);
                            if (item != null) {
                                String path = item.path;

                                if (cacheService.hasItem(path)) {

                                    CacheItem cacheItem = cacheService.getItem(path);
                                    if (cacheItem.pinned) {
                                        if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.filePath))) {
                                            cacheService.setItemFlag(path, false);
                                            dirty = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                        dirty = true;
                                        if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                                            cacheService.setItemFlag(path, true);
                                        } else {
                                            cacheService.setStatus(path, CacheItem.DownloadStatus.NONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            // The raw AsyncTask hands back an Object, unboxed here to the dirty flag; a cancelled
            // pass never redraws.
            boolean dirty = (Boolean) result;
            if (!isCancelled()) {
                if (dirty && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.lagureggaecoverterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.example.lagureggaecoverterbaru.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to playlist manager results: loaded or expanded playlists replace the current one, a
     * missing file triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the swap: false when the service is null or holds a different
                // playlist, true when it holds this one or none.
                boolean isSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSamePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio596280_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new playlist takes the stored repeat and shuffle modes, not the ones it
                    // was saved with.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again right away; the expanded branch skips this
                    // because its expand request already asks for a save.
                    savePlaylistFile();
                    // isSamePlaylist can only be true with a non-null service, so the calls below
                    // need no further check.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndTimes();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                }
            } else if ("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                startPlaylistExpand();
            } else if ("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio596280_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideMenuRefresh();
            } else if ("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name or valueOf throws; only
                // ERROR_EXPANDING has an effect here.
                String statusString = intent.getStringExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideMenuRefresh();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service plays this
     * activity's playlist; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.lagureggaecoverterbaru.broadcast.STATE_CHANGED".equals(action)) {

                String stateValue = intent.getStringExtra("com.example.lagureggaecoverterbaru.extra.STATE");
                intent.getIntExtra("com.example.lagureggaecoverterbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; a missing or unknown value makes
                // valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);

                switch (state) {
                    case Stopped:
                        // Stopped resets bar and time, shows play and blinks the time; the title
                        // is blanked unless it already shows the no-track placeholder.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the upcoming track's title and the pause button before
                        // audio starts.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing does a full refresh, which also restarts the one-second progress
                        // updates.
                        updateSeekBarAndTimes();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                        break;
                }

                // Every state change redraws the list so row status icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.example.lagureggaecoverterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.example.lagureggaecoverterbaru.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder; non-empty text arriving while stopped
                // blanks the title, unless the title already shows that placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            }

            else if ("com.example.lagureggaecoverterbaru.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates apply only when a seek bar is already cached; after onStop it
                // is null until looked up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.lagureggaecoverterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.example.lagureggaecoverterbaru.broadcast.TRACK_CHANGED".equals(action)) {

            }

            else if ("com.example.lagureggaecoverterbaru.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.example.lagureggaecoverterbaru.extra.ERROR_MESSAGE");
                // An error message replaces the track title and stays until a later title update.
                if (errMsg != null) {
                    setTrackTitleText(errMsg);
                }
            }
        }
    }
}
