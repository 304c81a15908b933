/*
 * Sets tracks from the activity's context menu as the default notification sound, alarm or
 * ringtone. Host runs whatever service each menu choice starts. Outcomes reach the test as local
 * broadcasts, which the receiver records in order as action suffixes. assertSound then checks the
 * result end to end: the default URI, its media store type flag, the folder the copy sits in, and
 * the copied bytes. setUp mounts external storage and grants the storage permission. Individual
 * tests take these away, deny write-settings access, or supply tracks that are live, missing,
 * cached or served over a local HTTP server.
 */
package com.dralerio.lagureggaecoverterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Issues 6 and 10: ringtone, notification sound and alarm sound from the context menu (SetRingtoneService). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Action prefix of the service's result broadcasts. The receiver strips it, so results holds
     * "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.example.lagureggaecoverterbaru.SetRingtoneService.";
    private Host host;
    private Audio596280 activity;
    /**
     * Broadcast outcomes in the order they arrived. Refusals shown only as toasts add nothing
     * here.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This grant is the default. storagePermissionGatesTheCopy overrides it with a denial.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void start() {
        // The activity is launched with no intent extras. host.run() handles the services it
        // starts during launch.
        activity = Robolectric.buildActivity(Audio596280.class).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent filter matches only if it lists every category the intent carries, so the
        // default category is included. Broadcasts sent before this registration are not recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // host.run() lets the started service finish copying and broadcasting before the test
        // checks anything.
        host.run();
    }

    private Uri sound(int type) {
        // Returns null while no default sound of that type has been set, and several tests assert
        // exactly that.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /** The default sound of the type: a media store entry of that kind, a copy in the type's shared folder. */
    private void assertSound(int type, byte[] expected) throws Exception {
        Uri uri = sound(type);
        assertNotNull(uri);
        // Picks the media store column that flags the row as the matching kind of sound. The query
        // below must read it as 1.
        String kind = type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : MediaStore.Audio.AudioColumns.IS_RINGTONE;
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, kind},
                null, null, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(1));
            File file = new File(cursor.getString(0));
            // The copy must sit directly in the shared folder for its type, for example
            // Notifications for TYPE_NOTIFICATION.
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES,
                    file.getParentFile().getName());
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private void setWriteSettings(int mode) {
        // Sets the app-op behind write-settings access for this app's uid and package. With
        // MODE_ERRORED, the test expects the app to ask the user first.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setsEachSoundFromTheContextMenu() throws Exception {
        start();
        // As the assertions show, the group picks the sound type (2 notification, 3 alarm, 1
        // ringtone) and the index picks the row.
        select(2, 0);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, asset("tone_a.wav"));
        select(3, 1);
        assertSound(RingtoneManager.TYPE_ALARM, asset("tone_b.wav"));
        select(1, 3);
        assertSound(RingtoneManager.TYPE_RINGTONE, asset("playlists/tone_d.wav"));
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void asksForWriteSettingsAndSetsTheSoundOnReturn() throws Exception {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        start();
        select(3, 2);
        // Button -1 is DialogInterface.BUTTON_POSITIVE, which accepts the prompt and leads to the
        // settings request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        host.run();
        // Only peeks at the request, leaving it queued. The alarm stays unset until the result
        // comes back.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Access is allowed first, and then RESULT_OK is delivered for the original request, so
        // the pending alarm is set from tone_c.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        host.run();
        assertSound(RingtoneManager.TYPE_ALARM, asset("tone_c.wav"));
    }

    /** The system's answer to the storage permission request, delivered as the system delivers it. */
    private void answerPermission(int result) {
        // Takes the recorded permission request off the queue. The answer carries the names and
        // results extras the platform uses to report permission results.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        host.run();
    }

    @Test
    public void storagePermissionGatesTheCopy() throws Exception {
        // Overrides the grant made in setUp, so the first attempt must ask for permission.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        select(2, 0);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        // A denied permission sets no sound and sends no broadcast at all.
        assertEquals(List.of(), results);
        select(2, 0);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, asset("tone_a.wav"));
    }

    @Test
    public void refusalsErrorsAndACachedRemoteTrack() throws Exception {
        File cached = new File(host.app.getCacheDir(), "downloaded.mp3");
        byte[] bytes = "cached remote track".getBytes("UTF-8");
        Files.write(cached.toPath(), bytes);
        // Three items: a live stream, a file path that does not exist, and a remote URL.
        save(item("Live", "http://127.0.0.1:1/live", "LIVE") + "," + item("Gone", "/no/such/gone.wav", "FILE")
                + "," + item("Remote", "http://127.0.0.1:1/remote.mp3", "REMOTE"));
        start();
        // Row 0 is the live stream. It is refused with a toast naming the sound type, and nothing
        // is broadcast.
        select(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        select(2, 1);
        // The missing file produces an ERROR broadcast and leaves the notification unset.
        assertEquals(List.of("ERROR"), results);
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The remote URL is registered as cached at the local file. The alarm's bytes must then
        // match that file, so the copy comes from the cache entry.
        cache.setPath("http://127.0.0.1:1/remote.mp3", cached.getPath());
        cache.setCached("http://127.0.0.1:1/remote.mp3", true);
        select(3, 2);
        assertSound(RingtoneManager.TYPE_ALARM, bytes);
        // Without a phone type, the ringtone request is refused with a toast.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 2);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the notification request is refused, and neither the
        // notification nor the ringtone gets a default.
        select(2, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        // Only the missing file and the cached alarm broadcast anything. Every other case ends in
        // a toast.
        assertEquals(List.of("ERROR", "RINGTONE_SET"), results);
    }

    @Test
    public void setsAnUncachedRemoteTrackFromItsUrl() throws Exception {
        byte[] bytes = "served remote track".getBytes("UTF-8");
        // Port 0 lets the system pick a free port. The item's URL is built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.mp3", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            save(item("Remote", "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3", "REMOTE"));
            start();
            select(2, 0);
        } finally {
            // The server is stopped even if setup fails. The copy has already completed inside
            // select(), so assertSound below does not need the server.
            server.stop(0);
        }
        assertSound(RingtoneManager.TYPE_NOTIFICATION, bytes);
        assertEquals(List.of("RINGTONE_SET"), results);
    }

    /** Saves a playlist of the given items as the one the app loads on start. */
    private void save(String items) throws Exception {
        // Overwrites the playlist file that the app loads on start, in the app's private files
        // directory. currentIndex -1 starts with no track selected.
        try (FileOutputStream out = host.app.openFileOutput("Audio596280_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"Audio596280/playlist_1\","
                    + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"items\":[" + items
                    + "]}}").getBytes("UTF-8"));
        }
    }

    private static String item(String title, String path, String source) {
        // Values are pasted into the JSON without escaping, so titles and paths must not contain
        // quotes or backslashes.
        return "{\"title\":\"" + title + "\",\"artist\":\"\",\"album\":\"\",\"year\":\"\",\"path\":\"" + path
                + "\",\"description\":\"\",\"source\":\"" + source + "\"}";
    }
}
