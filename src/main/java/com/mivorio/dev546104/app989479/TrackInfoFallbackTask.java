package com.mivorio.dev546104.app989479;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are
 * blanked, as TrackInfoReceiver does for a null track.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio547245 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio547245 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio547245.access$5300(this.audio);
        Audio547245.access$5500(this.audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio547245.access$5100(this.audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
