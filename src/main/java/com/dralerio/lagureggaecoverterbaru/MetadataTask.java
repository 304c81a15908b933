/*
 * Fetches a stream server's status page in the background and turns it into a ShoutcastInfo.
 * doInBackground keeps the URL and an error code in fields, which onPostExecute reads on the main
 * thread to call either onResult or onError. fetch builds the page URL from the stream's host and
 * port, and the text inside the body tags is split into the seven comma-separated values.
 */
package com.dralerio.lagureggaecoverterbaru;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast v1 status page, http://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface Listener {
        void onResult(ShoutcastInfo result);

        /** code is -1 when the page could not be fetched and -3 when it could not be parsed. */
        void onError(String url, int code);
    }

    /**
     * Applied both to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 5000;
    // Shoutcast v1 servers answer 7.html only to browser user agents.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    /**
     * DOTALL lets the body span several lines, since fetch adds a newline after each line it
     * reads.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    /**
     * Set in doInBackground on the worker thread and read in onPostExecute, which AsyncTask runs
     * after it on the main thread.
     */
    private String url;
    private int error;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        String html;
        try {
            html = fetch(url);
        } catch (IOException | RuntimeException e) {
            // -1 covers every fetch failure, including a malformed URL and a status other than
            // 200.
            error = -1;
            return null;
        }
        Matcher body = BODY.matcher(html);
        // The song title is last and may itself hold commas, so at most 7 fields are split off.
        String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
        try {
            // Example: "12,1,40,100,30,128,Artist - Song, Live" gives 12 current listeners,
            // bitrate 128 and description "Artist - Song, Live"; a page with no body leaves the
            // array empty, so fields[0] throws and the error becomes -3, as does any field that is
            // not a number.
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (RuntimeException e) {
            error = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onResult(info);
        } else {
            listener.onError(url, error);
        }
    }

    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Only host and port are kept: the scheme is always http, the stream's path and query are
        // dropped, and a URL with no port (getPort gives -1) uses http's default port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(),
                "/7.html").openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // A status other than 200 throws, which doInBackground reports as -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            StringBuilder html = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                html.append(line).append('\n');
            }
            reader.close();
            return html.toString();
        } finally {
            // Also runs when the status check throws.
            connection.disconnect();
        }
    }
}
