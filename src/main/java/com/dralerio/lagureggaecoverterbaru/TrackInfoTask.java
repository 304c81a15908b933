package com.dralerio.lagureggaecoverterbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Base of the track info lookups, so the activity can keep and cancel any of them as one field. */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Gives a retriever its data source. */
    interface Source {
        void setTo(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The artist, album and year tags of the source, or null when it has none or can't be read. */
    static TrackInfo readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setTo(retriever);
            TrackInfo track = new TrackInfo();
            track.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            track.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            track.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A source with none of the three tags gives null, the same as a read failure.
            return track.artist == null && track.album == null && track.year == null ? null : track;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs on every path, including after setTo has failed.
                retriever.release();
            } catch (IOException ignored) {
                // nothing is left to free
            }
        }
    }
}
