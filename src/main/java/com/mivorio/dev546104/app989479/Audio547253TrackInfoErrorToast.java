/*
 * Failure step for an Audio547253 track-info lookup. It holds only the activity, which owns the
 * dialog it closes and serves as the Context for the long toast.
 */
package com.mivorio.dev546104.app989479;

import android.widget.Toast;

final class Audio547253TrackInfoErrorToast implements Runnable {
  final Audio547253 outer;
  
  Audio547253TrackInfoErrorToast(Audio547253 audio) {
    this.outer = audio;
  }
  
  /**
   * Closes dialog 3 and shows a long toast saying track info is unavailable.
   */
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
