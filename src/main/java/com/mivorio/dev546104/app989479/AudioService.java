package com.mivorio.dev546104.app989479;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder until the playback branch's AudioService is merged: only what Playlist and the
 * playlist managers need to compile.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public static void onPlaylistLoaded(Playlist p) {
    }

    public static void onPlaylistExpanded(Playlist p) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
