/*
 * Formats a duration in milliseconds as a clock-style string.
 */
package com.torlelor.Junglesounds;

import java.util.Locale;

final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on: 65000 gives "1:05".
     */
    static String formatTime(int millis) {
        // Integer division drops partial seconds: 1999 gives "0:01", and 3725000 gives 3725 s,
        // which is "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
