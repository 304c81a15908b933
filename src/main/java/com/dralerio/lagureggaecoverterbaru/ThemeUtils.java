package com.dralerio.lagureggaecoverterbaru;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public class ThemeUtils {

    /**
     * @return the resource id that the attribute names in the context's theme, or 0 when it names none
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Because resolveRefs is false, a reference attribute yields its own resource id rather
        // than the value it points at; any other type gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // With force set to true, the style's values replace any the new theme already holds.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * @return the theme's primary text colour
     */
    public static int getColorFromTheme(Resources.Theme theme) {
        // Black when the theme gives no primary text colour.
        return themeColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * @return the colour halfway between the theme's primary colour and the given one
     */
    public static int blendColor(Resources.Theme theme, int color) {
        // Without a colorPrimary the given colour blends with itself and comes back unchanged.
        // Opaque black and white give 0xFF7F7F7F.
        int background = themeColor(theme, android.R.attr.colorPrimary, color);
        return Color.argb((Color.alpha(background) + Color.alpha(color)) / 2,
                (Color.red(background) + Color.red(color)) / 2,
                (Color.green(background) + Color.green(color)) / 2,
                (Color.blue(background) + Color.blue(color)) / 2);
    }

    public static int resolveColor(Context context, int attr) {
        return themeColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int themeColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // recycle sits in finally so the array is handed back even when getColor throws.
            array.recycle();
        }
    }
}
