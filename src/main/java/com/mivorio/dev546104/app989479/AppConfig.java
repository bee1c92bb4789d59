/*
 * Supplies the app's name as a string resource id and turns a resource id into text through a
 * Context; getAppNameResId returns R.string.app_name for any context it is given.
 */
package com.mivorio.dev546104.app989479;

import android.content.Context;

/** The app's name, as the share text names the app. */
public final class AppConfig {

    private AppConfig() {
    }

    /** The string resource of the app's name. */
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    /** The app's name from the resource that {@link #getAppNameResId} gave. */
    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
