/*
 * Holds only the Audio547262 activity, which owns dialog 3 and serves as the Context for the
 * toast; no other activity field is changed.
 */
package com.mivorio.dev546104.app989479;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a long toast.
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
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
