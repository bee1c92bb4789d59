/*
 * Static settings lookups in a class that cannot be instantiated; getPlayerType returns
 * PlayerType.STREAM for any context, so callers never get another player type from here.
 */
package com.mivorio.dev546104.app989479;

import android.content.Context;

/** The podcast settings the screens read. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** How tracks are played; the app has no setting for it and always streams. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
