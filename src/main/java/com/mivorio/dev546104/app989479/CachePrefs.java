/*
 * Static answers to whether the external storage holding the cache is mounted read-write, and two
 * fixed settings: downloads are kept for offline use, and queued downloads are requested again on
 * refresh.
 */
package com.mivorio.dev546104.app989479;

import android.os.Environment;

/**
 * The audio cache settings of the app.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    /** External storage, where the cache folder lives, is mounted with read and write access. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept for offline use. */
    public static boolean isKeepOffline() {
        return true;
    }

    /** Downloads still queued when a screen refreshes its cache states are requested again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
