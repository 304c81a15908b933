package com.dralerio.lagureggaecoverterbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Base of the track info lookups, so the activity can keep and cancel any of them as one field. */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The artist, album and year tags of the retriever's source, or null when it has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo track = new TrackInfo();
        track.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        track.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        track.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return track.artist == null && track.album == null && track.year == null ? null : track;
    }
}
