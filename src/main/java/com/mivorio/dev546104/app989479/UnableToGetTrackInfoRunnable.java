/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev546104.app989479;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio547260 owner;

	UnableToGetTrackInfoRunnable(Audio547260 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
