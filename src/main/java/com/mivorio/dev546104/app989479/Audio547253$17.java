package com.mivorio.dev546104.app989479;

final class Audio547253$17 implements TrackInfoCallback {
  final Audio547253 outer;
  
  final AudioItem audioItem;
  
  Audio547253$17(Audio547253 audio, AudioItem item) {
    this.outer = audio;
    this.audioItem = item;
  }
  
  /**
   * A null trackInfo still opens dialog 2, showing the item's own title and description with an
   * empty heading, subheading and details.
   */
  @Override
  public final void onResult(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    if (trackInfo != null) {
      this.outer.trackTitle = this.audioItem.title;
      this.outer.trackHeading = trackInfo.heading;
      this.outer.trackSubheading = trackInfo.subheading;
      this.outer.trackDetails = trackInfo.details;
    } else {
      this.outer.trackTitle = this.audioItem.title;
      this.outer.trackHeading = "";
      this.outer.trackSubheading = "";
      this.outer.trackDetails = "";
    } 
    this.outer.trackExtra = "";
    this.outer.trackDescription = this.audioItem.description;
    this.outer.populateTrackInfo();
    // All fields and hasTrackInfo are set before prepareTrackInfoDialog and showDialog(2) run.
    this.outer.hasTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
