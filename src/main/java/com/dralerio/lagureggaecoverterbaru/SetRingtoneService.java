package com.dralerio.lagureggaecoverterbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.lagureggaecoverterbaru.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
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

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String flag = type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : MediaStore.Audio.AudioColumns.IS_RINGTONE;

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, new File(item.path).getName());
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.path : folder + "/" + item.path);
        } else {
            in = new FileInputStream(item.path.startsWith("file://") ? Uri.parse(item.path).getPath() : item.path);
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }

        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        values.put(flag, true);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                values);
        if (uri == null) {
            uri = Uri.fromFile(file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
