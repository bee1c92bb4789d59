/*
 * An immutable value that StreamInfoTask.parse builds from the seven status fields, in the order
 * the page gives them; callers read it through the package fields and getStreamName. The shared
 * EMPTY instance stands for a failed fetch. Its zero counts and "" title are exactly what a page
 * of all zeros would parse to, which is why only the reference can tell the two apart.
 */
package com.mivorio.dev546104.app989479;

/**
 * A live stream's status as its SHOUTcast status page (/7.html) gives it: listeners, bit rate
 * and the song now playing. {@link #empty()} is the shared "no status" value; callers compare
 * it by identity.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The page's status field: non-zero while the stream is on the air. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamName;

    /** The arguments come in the order of the status page. */
    StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamName = streamName;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title of the song now playing, "" when the page names none. */
    String getStreamName() {
        return streamName;
    }
}
