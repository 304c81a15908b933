/*
 * Exercises the track list through the activity, through both playlist manager services, and
 * directly through Playlist's expander, loader and navigation. host() registers one local receiver
 * for every manager broadcast of both screens. It records each as a short name, optionally with
 * ":STATUS", into `events`, so a test asserts the exact order of outcomes. Saved JSON files are
 * aged or altered by edit() to force stale or changed loads. Remote M3U and PLS lists are served
 * by a local HttpServer that serve() fills path by path and the @After method stops.
 */
package com.dralerio.lagureggaecoverterbaru;

import static com.dralerio.lagureggaecoverterbaru.Playlist.AdvanceReason.*;
import static com.dralerio.lagureggaecoverterbaru.Playlist.RepeatMode.*;
import static com.dralerio.lagureggaecoverterbaru.Playlist.ShuffleMode.SHUFFLE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/** The track list: Playlist, AudioListAdapter and both playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
    /**
     * Prefix of every action and extra name that the tests send or match.
     */
    private static final String PKG = "com.example.lagureggaecoverterbaru.";
    private static final String EXTRA_PREFIX = PKG + "PlaylistManager.extra.";
    /**
     * File the activity's manager saves its playlist to; edit() rewrites it.
     */
    private static final String JSON = "Audio596280_playlist.json";
    /**
     * Recorded broadcast names in arrival order; tests clear it between steps.
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private Host host;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void appExpandsSavesAndLoadsItsTracks() throws Exception {
        host();
        // With no saved file the first start reports NOT_FOUND, then expands the bundled tracks
        // and saves them.
        ActivityController<Audio596280> first = start();
        assertEquals(asList("Tone A", "Tone B", "Tone C", "Tone D", "Tone E"), titles(first.get()));
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        // The activity is destroyed and the host run so the next start reads the saved file.
        first.pause().stop().destroy();
        host.run();
        // Age 0 keeps the file fresh, so the next start loads it, shown by "Saved A", and marks
        // track 2 current.
        edit(JSON, 0, "Saved A", 2);
        events.clear();
        Audio596280 second = start().get();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(asList("Saved A", "Tone B", "> Tone C", "Tone D", "Tone E"), titles(second));
        rows(second).getChildAt(4).performClick();
        // Tapping row 4 starts a service whose intent carries track index 4.
        assertEquals(4, shadowOf(host.app).getNextStartedService().getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        rows(second).getChildAt(3).performLongClick();
        // A long press opens a menu titled with the row's track.
        assertEquals("Tone D", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void staleFileAndRefreshExpandAgain() throws Exception {
        host();
        start().pause().stop().destroy();
        host.run();
        // 90000000 ms is 25 h, old enough that the next start reports STALE and expands again.
        edit(JSON, 90000000, "Old", 0);
        events.clear();
        Audio596280 activity = start().get();
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        events.clear();
        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item shows a ProgressBar; it is cleared once the host
        // has run.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertNull(refresh.getActionView());
        // The titles as files: the playlist entry names "More tones", which no asset holds.
        events.clear();
        activity.onOptionsItemSelected(refresh);
        // Takes the intent that the refresh started and delivers it again with the titles array as
        // files, so expanding fails.
        host.start(shadowOf(host.app).getNextStartedService().putExtra(EXTRA_PREFIX + "FILES_RES_ID",
                R.array.Audio596280_track_titles));
        host.run();
        assertEquals(asList("ERROR:ERROR_EXPANDING"), events);
        // The progress view is cleared on failure too.
        assertNull(refresh.getActionView());
    }

    @Test
    public void bothManagersLoadExpandSaveAndCancel() throws Exception {
        host();
        for (Class<? extends Service> manager : asList(Audio596280_PlaylistManager.class,
                Audio596278_PlaylistManager.class)) {
            events.clear();
            // The first 11 characters of the class name: "Audio596280_PlaylistManager" gives
            // "Audio596280".
            String screen = manager.getSimpleName().substring(0, 11);
            String action = PKG + screen + ".PlaylistManager.action.";
            String file = screen + ".json";
            Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(host.app);
            source.id = screen;
            // Both managers expose a static setCurrentPlaylist, called by reflection so one loop
            // serves both classes; the playlist is built without expanding.
            ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", from(Playlist.class, source.build()));
            // An empty file name gives ERROR_LOADING; the next LOAD of a file not yet saved gives
            // NOT_FOUND.
            host.start(intent(manager, action + "LOAD", ""));
            host.start(intent(manager, action + "LOAD", file));
            // Titles used as files make the expansion fail with ERROR_EXPANDING.
            host.start(expand(manager, action, file, R.array.Audio596280_track_titles));
            // A PLAY of track 4 waits for the playlist; the expanded one holds the track and plays it.
            host.audioService.onStartCommand(new Intent(PKG + "audio.action.PLAY")
                    .putExtra(PKG + "extra.PLAYLIST_ID", screen).putExtra(PKG + "extra.TRACK_INDEX", 4), 0, 1);
            // The real files expand and save, and the waiting PLAY then finds track 4 in the new
            // playlist.
            host.start(expand(manager, action, file, R.array.Audio596280_track_files));
            // Lets the main thread deliver the expanded playlist to the audio service before its
            // state is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen + " Tone E", host.audioService.getPlaylist().id + " "
                    + host.audioService.getCurrentItem().title);
            host.start(intent(manager, action + "LOAD", file));
            host.start(intent(manager, action + "SAVE", file));
            // Ages the file by 25 h so the next LOAD reports STALE.
            edit(file, 90000000, "Old", 0);
            host.start(intent(manager, action + "LOAD", file));
            // Track 4 of the current playlist resolves to its path under playlists/.
            assertEquals("playlists/tone_e.wav",
                    ReflectionHelpers.<Playlist>callStaticMethod(manager, "getCurrentPlaylist").getPath(4));
            // A CANCEL that reaches onStartCommand while the LOAD waits on the worker.
            Service service = Robolectric.buildService(manager).create().get();
            // The field named mServiceLooper holds the looper that runs the manager's work.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            // With that looper paused, the LOAD stays queued, so the CANCEL arrives while it
            // waits.
            shadowOf(worker).pause();
            service.onStartCommand(intent(manager, action + "LOAD", file), 0, 1);
            service.onStartCommand(new Intent(action + "CANCEL", null, host.app, manager), 0, 2);
            // Runs the queued LOAD, which reports CANCELLED_LOADING.
            shadowOf(worker).idle();
            service.onDestroy();
            // Delivers the broadcasts queued on the main looper before the list is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // The message names the manager, so a failure shows which of the two classes broke the
            // order.
            assertEquals(manager.getName(), asList("ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                    "ERROR:ERROR_EXPANDING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                    "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "ERROR:CANCELLED_LOADING"), events);
        }
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        // Titles and descriptions may be shorter than files, here empty; the types mix remote and
        // live tracks.
        Playlist p = new Playlist.PlaylistExpander("id", "t").expand(new String[]{"0", "1", "2", "3"}, new String[0],
                new String[0], new String[]{"remote", "remote", "live", "remote"}).build();
        p.setCurrentIndex(3);
        // repeatMode is not yet set here. A completed last track does not wrap, while a manual
        // advance wraps to 0.
        assertFalse(p.advance(COMPLETED));
        assertTrue(p.advance(MANUAL) && p.getCurrentIndex() == 0);
        p.repeatMode = ONE_TRACK;
        // ONE_TRACK repeats on completion but a manual advance still moves on, 0 to 1.
        assertTrue(p.advance(COMPLETED) && p.getCurrentIndex() == 0);
        assertTrue(p.advance(MANUAL) && p.getCurrentIndex() == 1);
        p.repeatMode = ALL_TRACKS;
        p.setCurrentIndex(3);
        // ALL_TRACKS wraps a completed last track to 0, and previous from 0 goes back to 3.
        assertTrue(p.advance(COMPLETED) && p.getCurrentIndex() == 0);
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        // Shuffled: each track once from the current one, then the end; previous goes back.
        p.repeatMode = OFF;
        p.shuffleMode = SHUFFLE;
        p.setCurrentIndex(2);
        // Shuffles with track 2 current, so the order starts from 2.
        p.shuffle();
        List<Integer> played = new ArrayList<>(asList(2));
        for (int i = 0; i < 3; i++) {
            assertTrue(p.advance(COMPLETED));
            played.add(p.getCurrentIndex());
        }
        // After the three other tracks the shuffled order ends, as repeat is OFF.
        assertFalse(p.advance(COMPLETED));
        // The sorted set proves each of the four tracks was visited exactly once.
        assertEquals("[0, 1, 2, 3]", new TreeSet<>(played).toString());
        for (int i = 2; i >= 0; i--) {
            // Each previous steps back through the played order, from played[2] down to played[0].
            p.previous();
            assertEquals(played.get(i), (Integer) p.getCurrentIndex());
        }
        p.setCurrentIndex(played.get(3));
        // A manual advance from the last shuffled track wraps to the first of the order, track 2.
        assertTrue(p.advance(MANUAL) && p.getCurrentIndex() == 2);
    }

    @Test
    public void expandsRemoteM3uAndPls() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The #EXTINF line titles the next URL, and the blank line is skipped. rel/two.mp3
        // resolves against the list's folder /list/, and an absolute local path becomes a FILE
        // source titled by its name.
        serve("/list/a.m3u", "#EXTM3U\n#EXTINF:-1,Live One\nhttp://localhost/one.mp3\n\nrel/two.mp3\n/sdcard/three.mp3\n");
        // PLS entries pair FileN with TitleN by number, whatever their order. s2.mp3 resolves
        // against the server root, since b.pls sits there.
        serve("/b.pls", "[playlist]\nFile1=http://localhost/s1\nTitle1=Station One\nLength1=-1\n"
                + "Title2=Second\nFile2=s2.mp3\nNumberOfEntries=2\n");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist p = new Playlist.PlaylistExpander("id", "t").expand(
                new String[]{"tone_a.wav", base + "/list/a.m3u", base + "/b.pls"}, new String[]{"A", "M", "P"},
                new String[0], new String[]{"asset", "playlist", "playlist"}).build();
        List<String> got = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            got.add(item.title + "|" + item.path + "|" + item.source);
        }
        assertEquals(asList("A|tone_a.wav|ASSET", "Live One|http://localhost/one.mp3|REMOTE",
                "two.mp3|" + base + "/list/rel/two.mp3|REMOTE", "three.mp3|/sdcard/three.mp3|FILE",
                "Station One|http://localhost/s1|REMOTE", "Second|" + base + "/s2.mp3|REMOTE"), got);
        // /gone.pls has no context on the server, so fetching it fails and build() returns null.
        assertNull(new Playlist.PlaylistExpander("id", "t").expand(new String[]{base + "/gone.pls"},
                new String[0], new String[0], new String[]{"playlist"}).build());
    }

    @Test
    public void loaderKeepsEveryField() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        expander.shuffleMode = SHUFFLE;
        expander.repeatMode = ONE_TRACK;
        // One live and one asset track, with titles and descriptions for both.
        Playlist p = expander.expand(new String[]{"http://localhost/a", "b.wav"}, new String[]{"A", "B"},
                new String[]{"da", "db"}, new String[]{"live", "asset"}).build();
        // Set after building, to show that a field outside the expander's input is saved too.
        p.getItem(0).artist = "Artist";
        p.setCurrentIndex(1);
        new Playlist.PlaylistLoader(p).write(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "p.json");
        Playlist q = loader.read(app);
        AudioItem a = q.getItem(0);
        // Beyond matches(), the shuffle and repeat modes, current index, title, artist and
        // description are compared one by one.
        assertTrue(q.matches(p));
        assertEquals("SHUFFLE ONE_TRACK 1 A Artist da", q.shuffleMode + " " + q.repeatMode + " "
                + q.getCurrentIndex() + " " + a.title + " " + a.artist + " " + a.description);
    }

    /** A host; both managers' broadcasts are recorded as "ACTION" or "ACTION:STATUS". */
    private void host() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[]{"Audio596280", "Audio596278"}) {
            // Five broadcasts for each of the two screens, ten actions in all, in one filter.
            for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        // The filter must list the default category so that it matches broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                // The greedy pattern drops everything up to the last dot. For example
                // "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND gives
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                events.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio596280> start() {
        ActivityController<Audio596280> c = Robolectric.buildActivity(Audio596280.class).setup();
        // Runs the host so the start's load or expand and save finish before the test checks
        // events or rows.
        host.run();
        return c;
    }

    private Intent intent(Class<?> manager, String action, String file) {
        // An explicit intent to the given manager class.
        return new Intent(action, null, host.app, manager).putExtra(EXTRA_PREFIX + "FILENAME", file);
    }

    private Intent expand(Class<?> manager, String action, String file, int filesResId) {
        // Expands from the given files array and always takes titles, descriptions and types from
        // the Audio596280 arrays, saving the result afterwards.
        return intent(manager, action + "EXPAND", file).putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio596280_track_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio596280_track_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio596280_track_types)
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
    }

    /** Rewrites a saved playlist ageMs older (90000000: 25 h), track 0 renamed, another current. */
    private void edit(String file, long ageMs, String title, int current) throws Exception {
        Path path = host.app.getFileStreamPath(file).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), UTF_8));
        // Each put returns its object, so currentIndex lands in "playlist" and the title in its
        // first item, while the timestamp moves back by ageMs.
        json.put("timestamp", json.getLong("timestamp") - ageMs).getJSONObject("playlist").put("currentIndex", current)
                .getJSONArray("items").getJSONObject(0).put("title", title);
        Files.write(path, json.toString().getBytes(UTF_8));
    }

    private void serve(String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static ViewGroup rows(Audio596280 activity) {
        // Same row lookup as in the other tests: the rows are children of the recycler's first
        // child.
        return (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Each row's title, the current track's marked "> ". */
    private static List<String> titles(Audio596280 activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(activity).getChildCount(); i++) {
            View row = rows(activity).getChildAt(i);
            // An activated row is the current track, so it is prefixed "> ".
            titles.add((row.isActivated() ? "> " : "") + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        return titles;
    }
}
