/*
 * Handles Audio547263's tag lookup for one item, copying the tags or blanks into the activity's
 * track-info fields and replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev546104.app989479;

final class Audio547263TrackInfoListener implements TrackInfoCallback {
    final Audio547263 owner;
    final AudioItem item;

    Audio547263TrackInfoListener(Audio547263 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
        owner.removeDialog(3);
        // pendingTask is cleared at once; pendingItem is cleared only near the end, after all
        // fields and the showing flag are set.
        owner.pendingTask = null;

        owner.trackInfoTitle = item.title;
        // Without tag info, artist, album and year are set to empty strings rather than left from
        // a previous track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is emptied on every call, whether or not tags arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        // showingTrackInfo is set before dialog 2 is shown.
        owner.showingTrackInfo = true;

        owner.pendingItem = null;

        owner.showDialog(2);
    }
}
