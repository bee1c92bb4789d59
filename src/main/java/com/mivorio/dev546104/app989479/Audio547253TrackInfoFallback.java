/*
 * Shows the Audio547253 track-info dialog for one item with no fetched tags, after first clearing
 * the activity's pending lookup state.
 */
package com.mivorio.dev546104.app989479;

final class Audio547253TrackInfoFallback implements Runnable {
  final Audio547253 outer;
  
  final AudioItem audioItem;
  
  Audio547253TrackInfoFallback(Audio547253 audio, AudioItem item) {
    this.outer = audio;
    this.audioItem = item;
  }
  
  /**
   * Opens dialog 2 with only the item's title and description, leaving heading, subheading,
   * details and extra empty.
   */
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // trackInfoTask and trackInfoItem are both cleared at the start, while the listener clears
    // trackInfoItem only after it fills the fields.
    this.outer.trackInfoTask = null;
    this.outer.trackInfoItem = null;
    this.outer.trackInfoTitle = this.audioItem.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.audioItem.description;
    // Scroll resets to the top so the new content isn't shown partway down.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
