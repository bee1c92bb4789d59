/*
 * Runs a tag lookup in the background: doInBackground points a MediaMetadataRetriever at
 * params[0], builds a TrackInfo with MetadataTask's readTrackInfo and releases the retriever on
 * every path. onPostExecute then passes the result, which may be null, to the callback.
 */
package com.mivorio.dev546104.app989479;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URI and hands them to its callback on the main thread
 * (null when the file can't be read).
 */
class RemoteInfoLoader extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource reports an unreadable or unreachable source with a RuntimeException,
            // which is caught below so the callback receives null instead of the task failing.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }
}
