package com.mivorio.dev546104.app989479;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a toast of duration 1, which is Toast.LENGTH_LONG.
 */
final class Audio547262TrackInfoErrorToast implements Runnable
{
    final Audio547262 outer;

    Audio547262TrackInfoErrorToast(final Audio547262 activity) {
        outer=activity;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
