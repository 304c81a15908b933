/*
 * Drives the Audio596280 screen under Robolectric against a loopback HttpServer. The server
 * answers by path with a short HTML page, a 404, or the audio body. An audio response sends its
 * first 20000 bytes and then holds until the gate latch opens, which lets tests watch a download
 * mid-way, cancel it, or race a delete against a cache save. Each test opens the screen with
 * remote tracks and picks context items by group id. It then checks the cache service's items,
 * files on disk, notifications and broadcasts. Tear-down opens the gate and clears the static
 * cache and playlist, so no state carries into the next test.
 */
package com.dralerio.lagureggaecoverterbaru;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dralerio.lagureggaecoverterbaru.CacheItem.DownloadStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * The audio cache as a user reaches it: the track's context items download (12), download then play (11),
 * cancel (13), restart (18) and delete (19) a remote track served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The cache name the app registers and writes under its files directory; set up and tear-down
     * both clear its in-memory instance.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * 100000 bytes, filled from a fixed seed so a downloaded file can be compared byte for byte.
     */
    private final byte[] body = new byte[100000];
    /** The server has sent the first part of the audio; it sends the rest once the gate opens. */
    private final CountDownLatch entered = new CountDownLatch(1);
    /**
     * Opened by tests that want a download to run straight through, by finish, and by tear-down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Volatile because the server thread writes it and the test thread reads it; it holds the
     * Accept header of the latest request.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Host host;
    private ActivityController<Audio596280> controller;
    private Audio596280 activity;

    @Before
    public void setUp() throws Exception {
        // Seed 7 gives the same body on every run.
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port; the real one is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            // The checks run in order: an ".html" suffix wins, then a "/missing" prefix, and
            // anything else is audio. So "/page.html" gets HTML and "/missing.mp3" gets 404.
            if (path.endsWith(".html")) {
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // Length 6 matches the six bytes of "<html>".
                ex.sendResponseHeaders(200, 6);
                ex.getResponseBody().write("<html>".getBytes());
            } else if (path.startsWith("/missing")) {
                // A length of -1 sends no body.
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declaring the full length lets the client set the progress maximum to 100000,
                // which the download test checks.
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body, 0, 20000);
                // The first chunk is flushed before entered opens, so the client can have bytes to
                // report by the time the test resumes.
                out.flush();
                entered.countDown();
                try {
                    // If the gate never opens, the handler goes on after 10 seconds instead of
                    // hanging the server.
                    gate.await(10, SECONDS);
                } catch (InterruptedException ignore) {
                }
                out.write(body, 20000, body.length - 20000);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The cache code is run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache(CACHE, null);
    }

    @After
    public void tearDown() {
        // Releases any handler still holding a response so the server can stop at once.
        gate.countDown();
        server.stop(0);
        AudioCacheService.registerCache(CACHE, null);
        // The current playlist is static and would otherwise leak into the next test.
        Audio596280_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the screen and gives it, as the playlist manager does, a playlist of the named remote tracks. */
    private void open(String... names) {
        host = new Host();
        controller = Robolectric.buildActivity(Audio596280.class).setup();
        activity = controller.get();
        host.run();
        String[] files = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each name becomes a URL on the local server, typed "remote".
            files[i] = base + names[i];
            types[i] = "remote";
        }
        // Keeps the id of the playlist the screen already shows and replaces only its tracks.
        Audio596280_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                Audio596280_PlaylistManager.getCurrentPlaylist().id, "Remote").expand(files, names, names, types).build());
        // Sends the playlist-loaded broadcast with the default category so the screen picks up the
        // new playlist.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.example.lagureggaecoverterbaru.Audio596280.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    private void select(int group, int index) {
        // The item id is the track's position and the group id picks the action, for example 12
        // download and 19 delete.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** Runs the downloader the app started, up to the point where it is inside the download. */
    private FileDownloader startDownloader() throws InterruptedException {
        Intent intent = shadowOf(host.app).getNextStartedService();
        // A download request must start the FileDownloader service.
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create()
                .startCommand(0, 1).get();
        // Returns only once the server has sent its first chunk, so the download is in progress
        // and blocked on the gate.
        assertTrue(entered.await(10, SECONDS));
        return downloader;
    }

    /** The next service the app starts, once the main looper has run. */
    private Intent next() {
        // Idling the main looper first lets posted work issue its startService calls.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.app).getNextStartedService();
    }

    private void finish(FileDownloader downloader) {
        gate.countDown();
        // Opens the gate, then drains the downloader's own IntentService looper so its queued work
        // finishes. onDestroy is then called by hand.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        downloader.onDestroy();
        host.run();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /** The download notification once it shows progress. */
    private Notification awaitProgress() throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each time so
        // notification updates get posted.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = notification();
            if (notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0) {
                return notification;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no progress shown");
    }

    /** Writes a cache file that holds one cached track, /sdcard/old.mp3, and returns the track's URL. */
    private String saveOldTrack(String filename) throws Exception {
        String oldUrl = base + "old.mp3";
        // Builds the cache map directly and saves it, as an earlier run would have left it.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath(oldUrl, "/sdcard/old.mp3");
        old.setCached(oldUrl, true);
        AudioCacheSaver.save(RuntimeEnvironment.getApplication(), filename, old);
        return oldUrl;
    }

    private void await(File file, boolean exists) throws InterruptedException {
        // Polls up to 500 times at 10 ms while the file's existence differs from the expected
        // state.
        for (int i = 0; i < 500 && file.exists() != exists; i++) {
            host.run();
            Thread.sleep(10);
        }
        // One more run after the loop so work posted by the last change is handled before the
        // assert.
        host.run();
        assertEquals(file.getPath(), exists, file.exists());
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFile() {
        List<DataSource> played = new ArrayList<>();
        // Records every data source handed to the player and reports a 3000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        open("song.mp3");
        // The gate opens first, so the download finishes without being held.
        gate.countDown();
        select(11, 0);
        host.run();
        String path = host.cacheService.getFilePath(base + "song.mp3");
        assertTrue(new File(path).exists());
        // Exactly one source was played, and it is the cached file's path rather than the URL.
        assertEquals(Collections.singletonList(DataSource.toDataSource(path)), played);
        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
        assertNull(notification());
        // The track is cached now: asking again starts no download and leaves no notification.
        select(11, 0);
        host.run();
        assertNull(notification());
    }

    @Test
    public void downloadStoresTrackShowingProgressAndDeleteRemovesIt() throws Exception {
        open("song.mp3");
        String url = base + "song.mp3";
        select(12, 0);
        FileDownloader downloader = startDownloader();
        Notification notification = awaitProgress();
        // The maximum equals the server's declared Content-Length of 100000.
        assertEquals(body.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Progress stays below the total because the server is still holding back 80000 bytes.
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) < body.length);
        assertEquals(DownloadStatus.DOWNLOADING, host.cacheService.getItem(url).status);
        finish(downloader);
        assertEquals("audio/*", accept);
        CacheItem item = host.cacheService.getItem(url);
        assertEquals(DownloadStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        File file = new File(item.filePath);
        assertEquals(new File(host.cacheService.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // Progress is set to a non-zero value so the restart (group 18) has something to reset.
        host.cacheService.setProgress(url, 5000);
        select(18, 0);
        assertEquals(0, host.cacheService.getItem(url).progress);

        select(19, 0);
        // The file is removed asynchronously, so it is polled for.
        await(file, false);
        item = host.cacheService.getItem(url);
        assertFalse(item.pinned);
        // After deletion the item is unpinned and back to READY.
        assertEquals(DownloadStatus.READY, item.status);
    }

    @Test
    public void cancelDuringDownloadLeavesNoPartialFile() throws Exception {
        open("song.mp3");
        String url = base + "song.mp3";
        select(12, 0);
        FileDownloader downloader = startDownloader();
        awaitProgress();
        String path = host.cacheService.getFilePath(url);
        // While downloading, bytes go to the path with ".part" appended, not to the final path.
        assertTrue(new File(path + ".part").exists());
        select(13, 0);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.dralerio.lagureggaecoverterbaru.FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel is delivered as start id 2 while the first command is still blocked on the
        // gate.
        downloader.onStartCommand(cancel, 0, 2);
        finish(downloader);
        assertEquals(DownloadStatus.CANCELLED, host.cacheService.getItem(url).status);
        assertFalse(host.cacheService.isCached(url));
        assertFalse(new File(path).exists());
        // Neither the final file nor the partial file remains.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void aDownloadCancelledAfterTheActiveFileChangesEndsTheNotification() throws Exception {
        open("song.mp3");
        select(12, 0);
        FileDownloader downloader = startDownloader();
        awaitProgress();
        select(13, 0);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        // Another cache file becomes active before the cancel takes effect.
        host.cacheService.setActiveFile("next.dat");
        downloader.onStartCommand(cancel, 0, 2);
        finish(downloader);
        assertNull(notification());
    }

    @Test
    public void aTrackDeletedWhileTheCacheSavesIsSavedLaterAndASaveForAnotherFileLeavesIt() throws Exception {
        String oldUrl = saveOldTrack("other.dat");
        open("song.mp3");
        // Saves the cache into other.dat, a file that is not the active one.
        host.cacheService.onStartCommand(new Intent("com.dralerio.lagureggaecoverterbaru.AudioCache.action.SAVE_CACHE")
                .putExtra("com.dralerio.lagureggaecoverterbaru.extra.FILENAME", "other.dat"), 0, 1);
        host.run();
        // The old track in other.dat survives that save.
        assertTrue(AudioCacheLoader.read(activity.getFileStreamPath("other.dat")).isCached(oldUrl));

        // The download ends in a save, and the user deletes the track while the saver writes: the deletion's
        // result reaches the main looper before the saver's.
        String url = base + "song.mp3";
        gate.countDown();
        select(12, 0);
        Intent save;
        // Starts every service the app asks for until the saver's intent turns up; the saver
        // itself is held back.
        while (!(save = next()).getComponent().getClassName().equals(AudioCacheSaver.class.getName())) {
            host.start(save);
        }
        List<Runnable> delete = new ArrayList<>();
        // AsyncTasks are queued into this list instead of run, so the delete waits until the test
        // lets it go.
        ShadowPausedAsyncTask.overrideExecutor(delete::add);
        Thread.sleep(5);
        select(19, 0);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        // The delete runs before the saver handles its intent, so the delete's result reaches the
        // main looper first.
        delete.forEach(Runnable::run);
        saver.onStartCommand(save, 0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        saver.onDestroy();
        host.run();
        // The service's last save, as the process ends.
        host.cacheService.onDestroy();
        host.run();
        // The saved cache must not list the deleted track.
        assertFalse(AudioCacheLoader.read(activity.getFileStreamPath(CACHE)).isCached(url));
    }

    @Test
    public void aDeleteThatEndsAfterTheCacheServiceStillClearsTheTrack() throws Exception {
        open("song.mp3");
        gate.countDown();
        select(12, 0);
        host.run();
        String url = base + "song.mp3";
        File file = new File(host.cacheService.getFilePath(url));
        select(19, 0);
        // The cache service is destroyed before the delete has finished.
        host.cacheService.onDestroy();
        await(file, false);
        // The registered cache still records the deletion after the service is gone.
        assertFalse(AudioCacheService.getCache(CACHE).isCached(url));
    }

    @Test
    public void htmlPageOrMissingFileEndsInErrorWithMessage() {
        String[] names = {"page.html", "missing.mp3"};
        open(names);
        List<String> messages = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.dralerio.lagureggaecoverterbaru.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("com.dralerio.lagureggaecoverterbaru.extra.FILE"));
            }
        }, filter);
        for (int i = 0; i < 2; i++) {
            // Index 0 is the HTML page and index 1 the missing file, so the messages arrive in
            // that order.
            select(12, i);
            host.run();
            CacheItem item = host.cacheService.getItem(base + names[i]);
            assertEquals(DownloadStatus.ERROR, item.status);
            assertFalse(new File(item.filePath).exists());
        }
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
    }

    @Test
    public void oldScreenCacheIsTakenInAndCacheSurvivesRestart() throws Exception {
        // the per-screen cache file of an older version
        String oldUrl = saveOldTrack("Audio596280_cache.dat");
        open("song.mp3");
        // The old per-screen file is deleted once its contents have been taken into the shared
        // cache.
        await(activity.getFileStreamPath("Audio596280_cache.dat"), false);
        assertEquals("/sdcard/old.mp3", host.cacheService.getFilePath(oldUrl));
        String url = base + "song.mp3";
        gate.countDown();
        select(12, 0);
        host.run();
        String path = host.cacheService.getFilePath(url);
        assertTrue(activity.getFileStreamPath(CACHE).exists());

        // the process ends, taking the screen, the services and the caches held in memory
        controller.pause().stop().destroy();
        host.cacheService.onDestroy();
        host.audioService.onDestroy();
        // Dropping the in-memory cache means the new screen must rebuild it from the saved file.
        AudioCacheService.registerCache(CACHE, null);
        host = new Host();
        Robolectric.buildActivity(Audio596280.class).setup();
        host.run();
        CacheItem item = host.cacheService.getItem(url);
        assertEquals(DownloadStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        // The reloaded item keeps the same file path it had before the restart.
        assertEquals(path, item.filePath);
        assertTrue(host.cacheService.isCached(oldUrl));
        assertEquals("/sdcard/old.mp3", host.cacheService.getFilePath(oldUrl));
    }
}
