package com.dralerio.lagureggaecoverterbaru;

/** Receives the result of an AssetInfoTask or ItemInfoTask on the main thread. */
interface TrackInfoCallback {
    /** track is null when the item has no tags or they could not be read. */
    void onTrackInfo(TrackInfo track);
}
