/*
 * Shared helpers for AsyncTask-based track-info loaders: one reads a track's four text fields from
 * a prepared retriever, the other frees the retriever without a checked exception.
 */
package com.mivorio.dev546104.app989479;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info loaders: the task a screen keeps while its "getting track info" dialog
 * is up, so that cancelling the dialog can cancel it. The loaders work off the main thread and
 * report in onPostExecute, which a cancelled task skips.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads title, artist, album and year (the date when there is no year) from a retriever whose
     * data source is set.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Files that carry only a date still get a value in the year field. A key missing from
        // both leaves that field null.
        if (year == null) {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The checked IOException that release declares is swallowed, so callers can call this
            // from a finally block without a try of their own.
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}
