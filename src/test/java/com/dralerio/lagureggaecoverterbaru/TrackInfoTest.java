/*
 * Drives the long-press menu's "Track info" end to end and reads the resulting dialog back as one
 * pipe-joined string. Each test starts a local HTTP server on a free port that answers only
 * /7.html with whatever `page` holds, counting requests in `hits`. It also maps asset descriptors
 * to a steady name so that metadata registered by tag() matches what the app opens. Playlists are
 * swapped in through load(), and a row is picked through trackInfo(). The tests then wait on the
 * lookup thread and main looper with awaitInfo() or closeInfo(), and compare shown() against
 * expected title, artist, album, year, Shoutcast and description texts.
 */
package com.dralerio.lagureggaecoverterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info: the context menu's "Track info", the progress dialog and the track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Separator that the expected Shoutcast texts are joined with.
     */
    private static final String NL = System.lineSeparator();
    /**
     * Counts status-page requests, so a test can prove that a repeat lookup of a failed stream
     * makes no new request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it
     * between lookups.
     */
    private volatile String page;
    /**
     * Set to null once a test stops it, so tearDown does not stop it again.
     */
    private HttpServer server;
    private Host host;
    private ActivityController<Audio596280> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which tests read back through getAddress();
        // backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A descriptor's text is its identity; the offset of an asset in the apk names it steadily instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new Host();
        controller = Robolectric.buildActivity(Audio596280.class).setup();
        // Run after setup so that the activity starts with its playlist in place before any row is
        // pressed.
        host.run();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // Tags are keyed by the asset's "asset@offset" name, so they apply only when the app opens
        // tone_a.wav as an asset.
        tag("tone_a.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        tag("tone_a.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        trackInfo(0);
        // Right after the menu click the progress dialog is the latest one; the info dialog comes
        // only after the lookup finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Year and Shoutcast are hidden, as "-", because no year tag exists and the track is not a
        // live stream.
        assertEquals("Tone A|Ann|Tones|-|-|A three second tone at 440 Hz|", shown(awaitInfo()));
        // Robolectric's removeDialog forgets the dialog without dismissing it; the platform's also dismisses it.
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void liveStreamShowsShoutcastStatusAndRemembersAFailedLookup() throws Exception {
        // Both tracks point at this server, but only /7.html is served there. The status shown for
        // /radio therefore comes from that path on the stream's host.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        load(new String[]{"live", "live"}, base + "/radio", base + "/other");
        // The expected text reads the fields in order: 3 listeners, 1 meaning online, peak 10, max
        // 100, 5 unique, bitrate 128. Everything after the sixth comma, commas included, is the
        // song.
        page = "<html><head></head><body>3,1,10,100,5,128,Some Artist - A Song, Live</body></html>";
        trackInfo(0);
        assertEquals("Radio" + NL + NL + "Some Artist - A Song, Live|-|-|-|Stream is online" + NL
                + "Listeners: 3 (5 unique)" + NL + "Peak listeners: 10" + NL + "Max listeners: 100" + NL
                + "Bitrate: 128 kbps|About radio|", shown(closeInfo()));
        // A page that is not a status page: the info shows without Shoutcast data, and a second try asks no more.
        page = "<html><body>Not here</body></html>";
        // load() turned "/other" into title "Other" and description "About other".
        trackInfo(1);
        assertEquals("Other|-|-|-|-|About other|", shown(closeInfo()));
        trackInfo(1);
        assertEquals("Other|-|-|-|-|About other|", shown(closeInfo()));
        // One request for the radio and one for the first "Other" lookup. The second "Other"
        // lookup asked nothing.
        assertEquals(2, hits.get());
        // The server is down: the title and description still show, and the second try skips the lookup.
        server.stop(0);
        server = null;
        // Radio's earlier lookup succeeded, so this one still tries the server and fails on the
        // closed port.
        trackInfo(0);
        assertEquals("Radio|-|-|-|-|About radio|", shown(closeInfo()));
        trackInfo(0);
        // No task was started for the second try, so the failed lookup is remembered per track.
        assertNull(controller.get().trackInfoTask);
        assertEquals("Radio|-|-|-|-|About radio|", shown(closeInfo()));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask bodies are collected here instead of run, so the progress dialog can be
        // cancelled before the lookup's background work happens.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Delivers the cancel on the main thread before the held work runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the lookup after it was cancelled; its result must not open a dialog.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // No info dialog appeared after the progress one.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(controller.get().trackInfoTask);
    }

    @Test
    public void assetThatCannotBeOpenedShowsInfoWithoutTagsAndAFileShowsItsTags() throws Exception {
        tag("tone_a.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cy");
        // load() titles assets by their whole name, as there is no slash: "tone_a.wav" becomes
        // "Tone_a.wav". missing.wav is not in the assets.
        load(new String[]{"asset", "asset", "file"}, "tone_a.wav", "missing.wav", "/sdcard/song.mp3");
        trackInfo(0);
        // Only the year tag registered for tone_a.wav shows.
        assertEquals("Tone_a.wav|-|-|1999|-|About tone_a.wav|", shown(closeInfo()));
        trackInfo(1);
        // The asset cannot be opened, yet the info dialog still shows with title and description
        // and every tag hidden.
        assertEquals("Missing.wav|-|-|-|-|About missing.wav|", shown(closeInfo()));
        trackInfo(2);
        // A file track is looked up by its path string, the key used when its metadata was added.
        assertEquals("Song.mp3|Cy|-|-|-|About song.mp3|", shown(closeInfo()));
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheLookup() throws Exception {
        tag("tone_b.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
        trackInfo(1);
        // First case: the info dialog is already showing when the activity is recreated.
        awaitInfo();
        // The platform shows the managed dialogs of the saved state again; Robolectric's recreate does not.
        controller.recreate();
        // Dialog 2 is the info dialog; showing it on the new activity must give the same texts, so
        // the info survives recreation.
        controller.get().showDialog(2);
        assertEquals("Tone B|Bo|-|-|-|A three second tone at 523 Hz|", shown(closeInfo()));
        host.run();
        // Second case: recreate while the progress dialog (3) is up and the lookup is still
        // running.
        trackInfo(1);
        controller.recreate();
        controller.get().showDialog(3);
        // Lets the lookup started before recreation finish, so the info dialog opens on the new
        // activity.
        host.run();
        assertEquals("Tone B|Bo|-|-|-|A three second tone at 523 Hz|", shown(awaitInfo()));
    }

    private void tag(String asset, int key, String value) throws Exception {
        // try-with-resources closes the descriptor once its offset and length are read.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(asset)) {
            // Through the transform set in setUp, this data source names the asset as "asset@"
            // plus its start offset.
            ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), key, value);
        }
    }

    /** Gives the activity a playlist of tracks of the given types, as the playlist manager does. */
    private void load(String[] types, String... files) {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            String name = files[i].substring(files[i].lastIndexOf('/') + 1);
            titles[i] = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            descriptions[i] = "About " + name;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // The new playlist keeps the id of the current one.
        expander.id = Audio596280_PlaylistManager.getCurrentPlaylist().id;
        Audio596280_PlaylistManager.setCurrentPlaylist(expander.expand(files, titles, descriptions, types).build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                Audio596280_PlaylistManager.ACTION_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        // Lets the activity handle the broadcast and rebuild its rows before a row is pressed.
        host.run();
    }

    /** Long-presses a row and picks "Track info" in its context menu. */
    private void trackInfo(int row) {
        ViewGroup rows = (ViewGroup) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails early if the menu's first item is not "Track info", since that item is the one
        // clicked.
        assertEquals("Track info", shadowOf(menu).getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    /** Lets the lookup's thread and the main looper run until the track info dialog shows. */
    private Dialog awaitInfo() throws InterruptedException {
        // Gives the lookup up to 20 s. Each pass idles the main looper so finished background work
        // is delivered, then sleeps 10 ms so the lookup thread can run.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // title_text tells the info dialog apart from the progress and menu dialogs, which
            // lack it.
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    /** Waits for the info dialog and closes it with OK. */
    private Dialog closeInfo() throws InterruptedException {
        AlertDialog dialog = (AlertDialog) awaitInfo();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Processes the OK click so the dialog is dismissed before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's showDialog prepares only a dialog it creates; the platform's prepares it each time.
        controller.get().removeDialog(2);
        // Returned after closing; shown() still reads its views.
        return dialog;
    }

    /** The info dialog's title, artist, album, year, Shoutcast and description texts; "-" for a hidden one. */
    private static String shown(Dialog dialog) {
        // Each of the six fields is followed by '|', so the result always ends with a bar. For
        // example "Other|-|-|-|-|About other|".
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            s.append(text.getVisibility() == View.VISIBLE ? text.getText() : "-").append('|');
        }
        return s.toString();
    }
}
