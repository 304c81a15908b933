package com.dralerio.lagureggaecoverterbaru;

/** The tags of one track, as read by AssetInfoTask or ItemInfoTask; a tag the track lacks is null. */
final class TrackInfo {
    String artist;
    String album;
    /**
     * year is the tag's text, not a parsed number.
     */
    String year;
}
