/*
 * Failure step for an Audio547257 track-info lookup. It uses the activity's
 * DIALOG_GETTING_TRACK_INFO constant and makes the toast with the activity as its Context.
 */
package com.mivorio.dev546104.app989479;

import android.widget.Toast;

final class Audio547257TrackInfoErrorToast implements Runnable {
	final Audio547257 outer;

	Audio547257TrackInfoErrorToast(Audio547257 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the long failure toast is shown.
		outer.removeDialog(Audio547257.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
