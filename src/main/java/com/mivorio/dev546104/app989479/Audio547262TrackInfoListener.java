/*
 * Handles Audio547262's tag lookup for one item: it removes dialog 3, copies the tags or blanks
 * into the track-info fields, then shows dialog 2. infoTask is cleared at once, and
 * pendingTrackItem only after every field and showingTrackInfo are set.
 */
package com.mivorio.dev546104.app989479;

/**
 * Fills the track info fields for one item after a lookup, then replaces dialog 3 with dialog 2.
 */
final class Audio547262TrackInfoListener implements TrackInfoCallback
{
    final Audio547262 outer;
    final AudioItem item;

    Audio547262TrackInfoListener(final Audio547262 activity, final AudioItem audioItem) {
        outer=activity;
        item=audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // removeDialog discards dialog 3 rather than hiding it, so the next showDialog(3) builds
        // it again.
        outer.removeDialog(3);
        outer.infoTask = null;
        // The title always comes from the item, never from the tags.
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank so no values
        // from an earlier item remain.
        if (trackInfo != null) {
           outer.trackInfoArtist = trackInfo.artist;
           outer.trackInfoAlbum = trackInfo.album;
           outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
