/*
 * Reads the tags of one asset track in the background and delivers the TrackInfo, or null, to the
 * callback given at construction.
 */
package com.mivorio.dev546104.app989479;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets from its AssetFileDescriptor, which it closes,
 * and hands them to its callback on the main thread (null when the file can't be read).
 */
class AssetInfoLoader extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any further ones passed in are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or the tag read becomes a null result rather
            // than failing the task.
            return null;
        } finally {
            // The finally block runs on both outcomes, so the retriever is released and the
            // descriptor closed even after a successful return; a failure to close is ignored.
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }
}
