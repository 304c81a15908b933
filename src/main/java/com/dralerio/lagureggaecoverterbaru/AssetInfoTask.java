/*
 * Reads a bundled track's tags off the calling thread and passes the resulting TrackInfo to the
 * callback given at construction. The descriptor handed to execute is closed once reading ends,
 * and an IOException yields a null TrackInfo.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset through its descriptor, which it closes. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, and try-with-resources closes it whatever readTags
        // returns.
        try (final AssetFileDescriptor fd = params[0]) {
            return readTags(new Source() {
                @Override
                public void setTo(MediaMetadataRetriever retriever) {
                    // The offset and length select this asset's bytes within the packed file that
                    // the descriptor points into.
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            });
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo track) {
        callback.onTrackInfo(track);
    }
}
