/*
 * Receives tag data for one AudioItem looked up by Audio547249, copies it into the activity's
 * track-info fields and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev546104.app989479;

final class Audio547249TrackInfoListener implements TrackInfoCallback {
  final Audio547249 outer;
  
  final AudioItem audioItem;
  
  Audio547249TrackInfoListener(Audio547249 audio, AudioItem item) {
    this.outer = audio;
    this.audioItem = item;
  }
  
  /**
   * A null trackInfo still opens dialog 2, showing the item's own title and description with an
   * empty heading, subheading and details.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // removeDialog discards the dialog rather than hiding it, so a later showDialog(3) builds it
    // again.
    this.outer.removeDialog(3);
    this.outer.metadataTask = null;
    if (trackInfo != null) {
      // The title always comes from the item; the tags supply only artist, album and year.
      this.outer.trackInfoTitle = this.audioItem.title;
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoTitle = this.audioItem.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    } 
    // The Shoutcast field is emptied on every call, so no value from an earlier stream item stays.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.audioItem.description;
    // Scroll resets to the top for the new content.
    this.outer.trackInfoScrollY = 0;
    // All fields and showingTrackInfo are set before the pending item is cleared and showDialog(2) runs.
    this.outer.showingTrackInfo = true;
    this.outer.gettingTrackInfo = null;
    this.outer.showDialog(2);
  }
}
