/*
 * Receives the outcome of StreamInfoTask on the main thread. onError comes before onResult, and
 * only on failure, so an implementation can update its UI in onResult alone and use onError's code
 * just to decide whether to ask for that URL again.
 */
package com.mivorio.dev546104.app989479;

/**
 * Listener of a {@link StreamInfoTask}, called on the main thread. A failed fetch first reports
 * the stream URL and an error code to {@link #onError}, then delivers
 * {@link StreamMetadata#empty()} to {@link #onResult}, so a result always comes.
 */
interface StreamInfoListener {
    void onResult(StreamMetadata result);

    /**
     * @param url the stream URL that was asked for
     * @param code {@link StreamInfoTask#ERROR_BAD_URL} or {@link StreamInfoTask#ERROR_BAD_PAGE}
     *     for a stream whose status is not worth asking again, else
     *     {@link StreamInfoTask#ERROR_CONNECTION}
     */
    void onError(String url, int code);
}
