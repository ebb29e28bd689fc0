/*
 * Reads colours and styles from a Context's theme and builds colours for themed icons.
 * resolveThemeId and resolveTheme work together: the style id found for an attribute is applied to
 * a fresh theme, whose colours colorOf and deriveAccent then read. Every unresolved lookup gives 0
 * or a fixed fallback instead of throwing.
 */
package com.welvivik.karam.androapp2020;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and themes read from the app's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute names, or 0 when the theme has none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a colour given as a reference to another resource comes back as
        // the final ARGB value in data.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The style a theme attribute refers to, or 0 when the theme has none. */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // resolveRefs is false here, so data still holds the style's resource id; anything that is
        // not a reference gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && (value.type == TypedValue.TYPE_REFERENCE)) {
            return value.data;
        }

        return 0;
    }

    /**
     * The style is applied with force true, so it overrides what the new, empty theme already
     * holds.
     */
    static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The theme's primary text colour, which icons on it take. */
    static int colorOf(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.WHITE);
        // TypedArrays come from a shared pool and must be recycled after reading.
        a.recycle();
        return color;
    }

    /** The icon colour at the theme's disabled alpha: how an indicator shows while off. */
    static int deriveAccent(Resources.Theme theme, int iconColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The scaled alpha replaces the top byte and the RGB is kept. For example, 0xFF202020 with
        // disabledAlpha 0.5 gives round(127.5) = 128 = 0x80, so the result is 0x80202020. If the
        // theme has no disabledAlpha, 0.5 is used.
        return (Math.round(Color.alpha(iconColor) * alpha) << 24) | (iconColor & 0x00ffffff);
    }
}
