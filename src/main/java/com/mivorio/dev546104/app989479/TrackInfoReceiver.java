/*
 * Fills the Audio547245 activity's track-info fields when a track lookup returns, then replaces
 * dialog 3 with dialog 2 to show them.
 */
package com.mivorio.dev546104.app989479;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio547245 audio;
    final AudioItem item;

    TrackInfoReceiver(Audio547245 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = this.item.title;
        // A null track still opens the dialog, with the artist, album and year left blank and the
        // item's own title and description.
        if (track != null) {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // The scroll position resets so each track's info opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
