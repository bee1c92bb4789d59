/*
 * As a Runnable it can run later on the screen's thread: run clears the screen's pending lookup,
 * writes the fields the track info dialog reads on Audio547245 and then shows the dialog.
 */
package com.mivorio.dev546104.app989479;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are
 * blanked, as TrackInfoReceiver does for a null track.
 */
final class TrackInfoFallback implements Runnable {
    final Audio547245 audio;
    final AudioItem item;

    TrackInfoFallback(Audio547245 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the task and pending item are cleared before the fields are
        // filled, and the fields are filled before showDialog(2), so the dialog reads this item's
        // values.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog opens at the top instead of at the previous
        // item's position.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
