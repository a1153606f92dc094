/*
 * Turns a playback position in milliseconds into clock text, dropping fractions of a second and
 * treating negative input as zero.
 */
package com.mivorio.dev794332.app1024037;

import java.util.Locale;

/**
 * Playback times as text: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // E.g. 3725000 ms is 3725 s: 1 hour, 2 minutes and 5 seconds, shown as "1:02:05"; 65000 ms
        // gives "1:05".
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
