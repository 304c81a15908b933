/*
 * Handles one intent at a time on the IntentService worker thread, while cancels are noted on the
 * main thread in a set both threads share. A CANCEL puts its URI in the set at once; its own
 * queued copy removes it again when the worker reaches it, so only requests queued before the
 * cancel are skipped. A download request connects, checks the status code and MIME type, then
 * streams the body through receive and announces each stage as a local broadcast. DOWNLOADING and
 * PROGRESS come first, then one final DOWNLOADED, CANCELLED or ERROR intent echoing the request's
 * extras.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, through TO_PATH + ".part" so a failed or
 * cancelled download leaves no file behind. A CANCEL stops the downloads of its URI that were
 * requested before it, queued or running.
 */
public class FileDownloader extends IntentService {
    /**
     * Every extra is this prefix plus a short key such as FROM_URI or TO_PATH, so senders and
     * receivers must use the same prefix.
     */
    private static final String EXTRA_PREFIX = "com.dralerio.lagureggaecoverterbaru.extra.";
    private static final String ACTION_CANCEL = "com.dralerio.lagureggaecoverterbaru.FileDownloader.action.CANCEL";

    /** URIs cancelled by a CANCEL that the worker thread has not reached yet. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread at once, so a download in progress sees the cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The URI is in the set before super queues the intent, so the worker sees it both in
            // the check before connecting and between reads.
            cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every request queued before this cancel has been handled
            cancelled.remove(uri);
            return;
        }
        final File part = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH") + ".part");
        HttpURLConnection connection = null;
        // Starting at CANCELLED means a request skipped before connecting, or stopped when receive
        // returns false, reports CANCELLED with no error message.
        String result = "CANCELLED";
        String error = null;
        try {
            if (!cancelled.contains(uri)) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                final int code = connection.getResponseCode();
                // Only the media type is kept, lower-cased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", and a null content type becomes the string "null".
                final String type = String.valueOf(connection.getContentType()).split(";")[0].trim()
                        .toLowerCase(Locale.ROOT);
                final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                // Any status outside 200 to 299 ends the request as ERROR with the code and the
                // server's message.
                if (code < 200 || code > 299) {
                    error = getString(R.string.download_error_http, code, connection.getResponseMessage());
                } else if (refused != null && refused.contains(type)) {
                    error = getString(R.string.download_error_type, type);
                } else if (receive(intent, connection, part)) {
                    result = "DOWNLOADED";
                }
            }
        } catch (final IOException | RuntimeException e) {
            // Any I/O or runtime failure, including the rename failure thrown by receive, becomes
            // ERROR; the exception's toString stands in when it has no message.
            error = getString(R.string.download_error, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs in every case: after a successful rename the part file no longer exists,
            // otherwise this removes the partial data.
            part.delete();
        }
        // An error overrides the result, so the final action ends in ERROR, DOWNLOADED or
        // CANCELLED.
        final Intent broadcast = result(intent, error != null ? "ERROR" : result);
        if (error != null) {
            broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads the body into part and moves it to TO_PATH; false when cancelled meanwhile. */
    private boolean receive(final Intent request, final HttpURLConnection connection, final File part)
            throws IOException {
        final String uri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // A missing length (-1) becomes 0, which receivers see as TOTAL_BYTES meaning unknown.
        final long total = Math.max(connection.getContentLengthLong(), 0);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sent only after the status and type checks have passed, just before the body is read.
        broadcastManager.sendBroadcast(result(request, "DOWNLOADING"));
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            final byte[] buffer = new byte[16384];
            // progress is reported every 1% of the total, or every 64 KiB when it is unknown
            final long step = Math.max(total / 100, 65536);
            // Example: a 10,000,000-byte body gives step 100,000; a 1,000,000-byte body gives
            // 10,000, raised to 65,536.
            long received = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long next = 0;
            for (int n; (n = in.read(buffer)) >= 0; ) {
                // Checked after each read and before writing; returning false leaves the partial
                // file for the finally block in onHandleIntent to delete.
                if (cancelled.contains(uri)) {
                    return false;
                }
                out.write(buffer, 0, n);
                received += n;
                if (received >= next) {
                    next = received + step;
                    final Intent progress = result(request, "PROGRESS");
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", received);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
        }
        // A cancel that arrives after the last read still stops the rename.
        if (cancelled.contains(uri)) {
            return false;
        }
        final File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        if (!part.renameTo(file)) {
            throw new IOException("cannot rename " + part + " to " + file);
        }
        return true;
    }

    /** A broadcast echoing the request's URI, path, cache file and autoplay extras. */
    private static Intent result(final Intent request, final String name) {
        // The action is a fixed prefix plus the stage name, e.g. "...broadcast.PROGRESS", with the
        // default category added.
        final Intent result = new Intent("com.dralerio.lagureggaecoverterbaru.FileDownloader.broadcast." + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            result.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        result.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        // The request's pending intent is passed on as it is, or null when the request had none.
        final PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
        result.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoPlayIntent);
        return result;
    }
}
