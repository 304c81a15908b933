/*
 * Runs each request on the IntentService worker thread. It takes the audio item, asset folder and
 * sound type from the intent's extras, opens the track's bytes, inserts a media-store row flagged
 * for that type, and copies the bytes into it. It then makes the new row the system default for
 * the type. Afterwards it sends a local broadcast: ERROR if an IOException or RuntimeException
 * escaped, otherwise RINGTONE_SET. A missing type extra counts as TYPE_RINGTONE.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared ringtone, notification or alarm folder through the media store and makes it
 * the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.lagureggaecoverterbaru.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action starts as success and is swapped only by the catch, so a broadcast goes out
        // on both paths.
        String action = PREFIX + "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = PREFIX + "ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** A bundled asset through the folder; otherwise a remote track's cached file or its URL, or the local file. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder opens the path from the asset root; folder "music" with path
            // "a.mp3" opens "music/a.mp3".
            return getAssets().open(folder == null || folder.isEmpty() ? item.path : folder + "/" + item.path);
        }
        // A cached copy is preferred. The URL is opened only when nothing is cached and the item
        // is remote.
        String path = AudioService.getCachedPath(item.path);
        if (path == null && item.isRemote()) {
            return new URL(item.path).openStream();
        }
        path = path != null ? path : item.path;
        return new FileInputStream(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, TYPE_ALL included, goes to the ringtones
        // folder and gets IS_RINGTONE.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String flag = type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : MediaStore.Audio.AudioColumns.IS_RINGTONE;
        String name = new File(item.path).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try (InputStream in = openTrack(item, folder)) {
            // Android 10 places the file by its relative path; before it the app names the file itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked, and an existing folder is left as it is.
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
            // Both streams sit in try-with-resources, so each closes even if the copy throws
            // partway.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        // Runs only after the copy has finished, so a failure earlier leaves the old default in
        // place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
