/*
 * Reads a track's metadata off the UI thread: doInBackground hands readTags a Source that points a
 * MediaMetadataRetriever at the path, and onPostExecute gives the resulting TrackInfo to the
 * callback on the main thread.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a local file or an http(s) URL. */
final class ItemInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    ItemInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        final String path = params[0];
        return readTags(new Source() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) {
                // Paths that isUrl accepts use the overload taking a header map; any other path is
                // opened as a local file.
                if (AudioItem.isUrl(path)) {
                    retriever.setDataSource(path, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(path);
                }
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo track) {
        callback.onTrackInfo(track);
    }
}
