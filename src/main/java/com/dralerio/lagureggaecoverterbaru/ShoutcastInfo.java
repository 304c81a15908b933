package com.dralerio.lagureggaecoverterbaru;

/** A Shoutcast v1 server's status, as MetadataTask reads it from /7.html. */
final class ShoutcastInfo {
    /**
     * Its fields stay at their defaults: zero counts and an empty description.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * This starts as "" rather than null.
     */
    String description = "";

    /** The one shared instance that stands for "no Shoutcast data"; callers compare by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song title, "" when none. */
    String getDescription() {
        return description;
    }
}
