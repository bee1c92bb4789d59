/*
 * Runs for Audio547263: it clears pendingTask and pendingItem, then opens dialog 2 for one item
 * without tag data.
 */
package com.mivorio.dev546104.app989479;

final class Audio547263TrackInfoFallback implements Runnable {
    final Audio547263 owner;
    final AudioItem item;

    Audio547263TrackInfoFallback(Audio547263 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the track-info callback, but with no tag data: only title and
        // description are filled in.
        owner.removeDialog(3);
        // Both pending fields are cleared at the start, whereas the listener clears pendingItem
        // only after it fills the fields.
        owner.pendingTask = null;

        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked so nothing from an earlier item is shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // showingTrackInfo is set before dialog 2 is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
