/*
 * Has a single method, so a lambda or the screen itself can receive a loader's result.
 */
package com.mivorio.dev546104.app989479;

/**
 * Callback of the tag loaders ({@link AssetInfoLoader}, {@link RemoteInfoLoader}), called on the
 * main thread; the track info is null when the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
