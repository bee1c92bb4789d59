package com.mivorio.dev546104.app989479;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio547245 audio;

    TrackInfoErrorToast(Audio547245 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first so it is not left open behind
        // the toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
