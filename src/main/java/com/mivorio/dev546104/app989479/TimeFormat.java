/*
 * A single static formatter; Locale.US keeps the digits ASCII whatever the device locale is.
 */
package com.mivorio.dev546104.app989479;

import java.util.Locale;

/** Formats a track position or duration. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as minutes and seconds, "m:ss"; 0 gives "0:00". */
    public static String format(long millis) {
        // Fractions of a second are dropped and minutes are not capped: 65,432 ms gives "1:05",
        // and 3,725,000 ms gives "62:05".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
