/*
 * Stand-in for the ad service, which can't be had here: it shows no ads and lets the screens run.
 * The screens hand it the layout a banner would go in; it leaves that layout empty.
 */
package com.mivorio.dev546104.app989479;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the layout; shows none. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would show a banner again after the screen restarts; shows none. */
    public static void refresh() {
    }
}
