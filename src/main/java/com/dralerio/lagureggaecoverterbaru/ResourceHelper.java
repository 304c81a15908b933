/*
 * Loads the application's label, read through a themed context when a theme id is given, and
 * returns the theme id the application info holds.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * The app's name and theme as its manifest gives them.
 */
public class ResourceHelper {

    public static String getAppName(Context context, int themeResId) {
        // A theme id of 0 or below leaves the context unwrapped.
        Context themed = themeResId > 0 ? new ContextThemeWrapper(context, themeResId) : context;
        return themed.getApplicationInfo().loadLabel(themed.getPackageManager()).toString();
    }

    public static int getDefaultTheme(Context context) {
        return context.getApplicationInfo().theme;
    }
}
