/*
 * Stateless checks and formatting for links. The scheme tests compare the exact string, so an
 * uppercase scheme, or the null scheme of a relative link, matches neither test.
 */
package com.mivorio.dev546104.app989479;

import android.net.Uri;

/** Tells kinds of links apart and words them for messages. */
public final class UriUtils {

    /** Longest link shown in a message; a longer one ends in "...". */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** A link to one of the app's own screens. */
    public static boolean isAppUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /** A tel: link as the dialer takes it, tel:NUMBER, whatever slashes the page wrote. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** The link as a person reads it, escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String trimDisplayString(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // Keeps the first 57 characters and appends "...", so the result is exactly 60 characters
        // long; for example, a 75-character link becomes 57 characters followed by "...".
        return text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }
}
