package com.dralerio.lagureggaecoverterbaru;

import android.net.Uri;

import java.util.HashMap;

/** Reads the tags of a local file (plain or file:// path) or an http(s) URL. */
final class ItemInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    ItemInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        final String path = params[0];
        final String scheme = Uri.parse(path).getScheme();
        return readTags(retriever -> {
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource("file".equalsIgnoreCase(scheme) ? Uri.parse(path).getPath() : path);
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo track) {
        callback.onTrackInfo(track);
    }
}
