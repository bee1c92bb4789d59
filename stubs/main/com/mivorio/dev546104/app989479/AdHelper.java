/*
 * Stand-in for the ad service's banner call of the web screen, which can't be had here: it goes to
 * the AdManager stand-in, which shows no ads.
 */
package com.mivorio.dev546104.app989479;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout, AdConfig.BannerSize size) {
        AdManager.loadBanner(activity, adLayout);
    }
}
