package com.mivorio.dev546104.app989479;

final class Audio547253$18 implements Runnable {
  final Audio547253 outer;
  
  final AudioItem audioItem;
  
  Audio547253$18(Audio547253 audio, AudioItem item) {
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
    this.outer.clearTrackInfo();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackTitle = this.audioItem.title;
    this.outer.trackHeading = "";
    this.outer.trackSubheading = "";
    this.outer.trackDetails = "";
    this.outer.trackExtra = "";
    this.outer.trackDescription = this.audioItem.description;
    this.outer.populateTrackInfo();
    this.outer.hasTrackInfo = true;
    this.outer.showDialog(2);
  }
}
