/*
 * Stand-in for the ad service's settings, which can't be had here: only the banner size the web
 * screen names.
 */
package com.mivorio.dev546104.app989479;

public final class AdConfig {

    private AdConfig() {
    }

    public enum BannerSize {
        DEFAULT
    }
}
