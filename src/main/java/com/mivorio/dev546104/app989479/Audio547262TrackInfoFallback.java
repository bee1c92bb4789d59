/*
 * Runs for Audio547262: it clears infoTask and pendingTrackItem, then fills the track-info fields
 * from one item alone and opens dialog 2.
 */
package com.mivorio.dev546104.app989479;

/**
 * Opens the track info dialog with only the item's title and description. Every other field is
 * blanked so values from an earlier item don't show.
 */
final class Audio547262TrackInfoFallback implements Runnable
{
    final Audio547262 outer;
    final AudioItem item;

    Audio547262TrackInfoFallback(final Audio547262 activity, final AudioItem audioItem) {
        outer=activity;
        item=audioItem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Both pending-lookup fields are cleared before the fields are filled, whereas the
        // listener clears pendingTrackItem last.
        outer.infoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scroll goes back to the top for the new content.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
