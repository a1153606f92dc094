/*
 * Reads boolean, dimension and color values from resources and from the current theme for screens
 * and widgets. Every color lookup goes through getColor, which reads one attribute from the
 * context's theme and then recycles the TypedArray.
 */
package com.mivorio.dev794332.app1024037;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and layout values the screens and widgets read from the app's resources.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Reads a resource flag, so its value can differ by device configuration.
     */
    static boolean isColumnGridEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_grid_enabled);
    }

    /** The width, in pixels, that a grid row should be divided into columns of about. */
    static int getGridTargetWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_target_width);
    }

    /** The resource an attribute of the theme points at, such as the toolbar's style; 0 if unset. */
    static int resolveThemeAttr(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // gives the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context that wears the given style as its theme. */
    static Context getTheme(Context context, int style) {
        // Returns a new wrapper on every call; nothing is cached.
        return new ContextThemeWrapper(context, style);
    }

    static int getTextColor(Context themed) {
        // The fallback 0 is a fully transparent color.
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The color of a theme attribute, 0 when it has none. */
    static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Resolves the attribute against this context's theme, so the same attr can give different
        // colors for contexts made by getTheme.
        final TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the TypedArray is returned even when getColor throws.
            values.recycle();
        }
    }
}
