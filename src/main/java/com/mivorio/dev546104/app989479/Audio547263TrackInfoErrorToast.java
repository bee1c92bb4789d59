/*
 * Holds only the Audio547263 activity. It is used both to remove dialog 3 and as the Context for
 * the long toast showing unable_to_get_track_info.
 */
package com.mivorio.dev546104.app989479;

import android.widget.Toast;

final class Audio547263TrackInfoErrorToast implements Runnable {
    final Audio547263 owner;

    Audio547263TrackInfoErrorToast(Audio547263 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // On failure only dialog 3 is removed and a toast is shown; no track-info dialog opens.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
