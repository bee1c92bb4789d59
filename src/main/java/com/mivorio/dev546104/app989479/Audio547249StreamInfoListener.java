/*
 * Links a stream-metadata lookup for one AudioItem back to its Audio547249 activity: results go to
 * showTrackInfo, and some error messages are stored on the activity.
 */
package com.mivorio.dev546104.app989479;

final class Audio547249StreamInfoListener implements StreamInfoListener {
  final Audio547249 outer;
  
  final AudioItem audioItem;
  
  Audio547249StreamInfoListener(Audio547249 audio, AudioItem item) {
    this.outer = audio;
    this.audioItem = item;
  }
  
  @Override
  public final void onResult(StreamMetadata result) {
    // The item fixed at construction goes along with the result.
    this.outer.showTrackInfo(this.audioItem, result);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only error codes -3 and -1 keep the message in lastBadHtml; any other code is dropped
    // silently.
    if (code == -3 || code == -1)
      this.outer.lastBadUrl = message; 
  }
}
