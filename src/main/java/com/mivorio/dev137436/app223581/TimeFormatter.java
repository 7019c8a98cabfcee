package com.mivorio.dev137436.app223581;

import java.util.Locale;

/** Formats a playback position for the time text. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss" below an hour, "h:mm:ss" from an hour; a negative time reads as 0:00. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
