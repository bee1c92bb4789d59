/*
 * Holds only the Audio547255 activity, which owns dialog 3 and also serves as the Context the
 * toast is made from.
 */
package com.mivorio.dev546104.app989479;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio547255TrackInfoErrorToast
	implements java.lang.Runnable
{
	final Audio547255 audio;

	Audio547255TrackInfoErrorToast(final Audio547255 activity)
	{
		audio = activity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		Toast.makeText(audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	}
}
