/*
 * Turns a millisecond time into a clock-style string.
 */
package com.welvivik.karam.androapp2020;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; a negative time counts as 0. */
    static String format(int milliseconds) {
        // Partial seconds are dropped. For example, 3,725,000 ms gives 3725 s, which formats as
        // 1:02:05, and 59,999 ms gives 0:59.
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;

        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device's locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
