/*
 * Reads the player type stored in the app's private shared preferences and returns STREAM when
 * none has been saved.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.content.Context;

/**
 * The app's audio preferences.
 */
public class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.example.lagureggaecoverterbaru.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "playerType";

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
