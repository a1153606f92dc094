package com.mivorio.dev794332.app1024037;

import android.content.Context;

/**
 * Theme and layout values the screens and widgets read from the app's resources.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    static boolean isColumnGridEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_grid_enabled);
    }

    /** The width, in pixels, that a grid row should be divided into columns of about. */
    static int getGridTargetWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_target_width);
    }
}
