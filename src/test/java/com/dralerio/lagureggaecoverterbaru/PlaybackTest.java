/*
 * Drives Audio596280 the way a user would and checks what the screen and AudioService show
 * afterwards. Each helper performs one gesture, then calls host.run(), so any service the gesture
 * starts has handled its intent and the main looper is idle before the test asserts anything.
 * Playback time moves only through advance(), which steps the main looper clock. That makes every
 * timing exact: a track reaches the screen 100 ms after it is chosen and ends 3000 ms after that.
 */
package com.dralerio.lagureggaecoverterbaru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Playback as a user drives it: rows, buttons, menus and the seek bar of Audio596280 with AudioService behind them.
 * Every track lasts 3 s and takes 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private ActivityController<Audio596280> controller;
    private Audio596280 activity;
    /**
     * Shadow of the most recently created MediaPlayer, kept so that a test can inject a player
     * error.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        // Every data source gets a 3000 ms duration and a 100 ms preparation delay, whatever its
        // path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        // Host is built before any activity, so its bind stubs are in place when the activity
        // binds to the services.
        host = new Host();
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume. host.run() then delivers
        // the services started during launch.
        controller = Robolectric.buildActivity(Audio596280.class, intent).setup();
        activity = controller.get();
        host.run();
    }

    private void tap(View view) {
        view.performClick();
        host.run();
    }

    private void tap(int id) {
        tap(activity.findViewById(id));
    }

    private View row(int i) {
        // Rows are the children of the recycler's first child, not of the recycler itself.
        return ((ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private void context(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private void advance(long ms) {
        // idleFor moves the main looper clock forward and runs every task that falls due in that
        // span, including playback progress and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertNowPlaying(String title, boolean playing) {
        // The pause button shows only while playing, and the play button only while not playing.
        assertEquals(title, text(R.id.track_title));
        assertEquals(playing, activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(!playing, activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void tappingATrackPlaysItAndTheTimeRuns() {
        launch(new Intent());
        assertEquals("No track", text(R.id.track_title));
        tap(row(1));
        // 100 ms of preparation plus 1000 ms of play leaves the position at 1 s, so the time reads
        // 0:01.
        advance(1100);
        assertNowPlaying("Tone B", true);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void buttonsSeekBarAndMenuDriveTheService() {
        launch(new Intent());
        tap(row(1));
        advance(1100);
        tap(R.id.pause);
        // While paused, 3000 ms passes without moving the position off 0:01. After play, another
        // 1000 ms brings it to 0:02.
        advance(3000);
        assertNowPlaying("Tone B", false);
        assertEquals("0:01", text(R.id.time_current));
        tap(R.id.play);
        advance(1000);
        assertNowPlaying("Tone B", true);
        assertEquals("0:02", text(R.id.time_current));

        // Another track tapped while paused plays that track, not the paused one.
        tap(R.id.pause);
        tap(row(3));
        // 200 ms is enough to cover the 100 ms preparation of the newly chosen track.
        advance(200);
        assertNowPlaying("Tone D", true);
        tap(R.id.next);
        advance(200);
        assertNowPlaying("Tone E", true);
        tap(R.id.prev);
        advance(200);
        assertNowPlaying("Tone D", true);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as if the user dragged the bar. The
        // assertions that follow treat progress 2500 as 2.5 s, which displays as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals("0:02", text(R.id.time_current));
        // From 2500 ms, 500 ms more ends Tone D at 3000 ms, and Tone E then prepares in the
        // remaining 100 ms.
        advance(600);
        assertNowPlaying("Tone E", true);
        advance(1100);
        context(18, 4);
        // After this context item, the service reports position 0 and the time shows 0:00.
        assertEquals(0, host.audioService.getPosition());
        assertEquals("0:00", text(R.id.time_current));

        menu(R.id.share);
        // The share menu starts an ACTION_SEND activity whose text names the current track.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        advance(1100);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertNowPlaying("", false);

        // Paused while it prepares: it stays paused once ready.
        tap(row(0));
        context(16, 0);
        // 200 ms passes the 100 ms preparation. The state must still read Paused afterwards.
        advance(200);
        assertEquals(AudioService.PlayerState.Paused, host.audioService.getState());
        assertNowPlaying("Tone A", false);
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        launch(new Intent());
        tap(row(4));
        // With the default repeat mode, the last row plays out after 100 + 3000 ms, and the extra
        // 100 ms lets the stop settle.
        advance(3200);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
        assertEquals("0:00", text(R.id.time_current));

        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Once the current song repeats, 3500 ms takes Tone E past its end and back into Tone E.
        tap(row(4));
        advance(3500);
        assertNowPlaying("Tone E", true);

        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // With repeat-all, the end of the last track wraps around to the first row.
        advance(3200);
        assertNowPlaying("Tone A", true);
    }

    @Test
    public void aLaunchIntentPlaysItsTrackOnceTheServiceIsBound() {
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        // The extra picks row 2 (zero-based), so Tone C starts once the service is bound and
        // prepared.
        advance(200);
        assertNowPlaying("Tone C", true);
    }

    @Test
    public void modesSurviveARestartAndShufflePlaysEveryTrackOnce() {
        launch(new Intent());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        // recreate() builds a new activity instance, so activity must be fetched again. The modes
        // set before it must still apply.
        controller.recreate();
        activity = controller.get();
        host.run();

        tap(row(2));
        // Repeat-single still applies after the restart, so Tone C starts again instead of
        // advancing.
        advance(3500);
        assertNowPlaying("Tone C", true);
        menu(R.id.repeat_mode_off);
        Set<String> played = new LinkedHashSet<String>();
        played.add(text(R.id.track_title));
        for (int i = 0; i < 4; i++) {
            // Each 3100 ms covers one 3000 ms track plus 100 ms of preparation for the next. Five
            // distinct titles means the shuffle order visits every row once.
            advance(3100);
            played.add(text(R.id.track_title));
        }
        assertEquals(played.toString(), 5, played.size());
        // Repeat is off and all five tracks have played, so the next end stops playback.
        advance(3100);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheServiceError() throws Exception {
        // Builds a two-item asset playlist whose second entry has no matching asset, and saves it
        // as the playlist file the app loads on launch.
        Playlist saved = new Playlist.PlaylistExpander("Audio596280/playlist_1", null).expand(
                new String[]{"tone_a.wav", "gone.wav"}, new String[]{"Tone A", "Gone"}, new String[0],
                new String[]{"asset", "asset"}).build();
        new Playlist.PlaylistLoader(saved).write(host.app, "Audio596280_playlist.json");
        launch(new Intent());

        // Choosing the missing track stops the service, and its error appears in place of the
        // title.
        context(14, 1);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
        assertNowPlaying("Unable to play Gone", false);

        tap(row(0));
        advance(1100);
        // Error code 1 is MediaPlayer's unknown-error code. It is fired on the player created for
        // Tone A, which is playing.
        lastPlayer.invokeErrorListener(1, 0);
        host.run();
        assertNowPlaying("Unable to play Tone A", false);
    }
}
