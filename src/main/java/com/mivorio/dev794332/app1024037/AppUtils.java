/*
 * Finds the app's display name, from its label string resource when there is one and otherwise
 * from the label the package manager loads for the app.
 */
package com.mivorio.dev794332.app1024037;

import android.content.Context;

/**
 * The app's name, for texts that name the app.
 */
final class AppUtils {
    private AppUtils() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int nameId) {
        // A nameId of 0 skips getString and falls back to loadLabel, which also covers a label
        // given as plain text.
        return nameId > 0 ? context.getString(nameId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
