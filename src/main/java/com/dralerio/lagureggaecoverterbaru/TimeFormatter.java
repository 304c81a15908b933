package com.dralerio.lagureggaecoverterbaru;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Milliseconds are cut off: 3,725,999 ms gives 3725 s, which is shown as "1:02:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
