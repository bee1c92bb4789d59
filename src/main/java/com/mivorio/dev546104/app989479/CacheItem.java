/*
 * Holds the mutable fields of one cache entry. The copy constructor duplicates all four, so a
 * caller can change the copy without touching the original.
 */
package com.mivorio.dev546104.app989479;

/**
 * One entry of the audio cache: the cached file's name, whether the file is kept (pinned), the
 * entry's download or playback state and a stored per-track value (reset by the screens' restart
 * menu).
 */
public class CacheItem {

    /** Download and playback states of a cache entry. The order is the one stored in cache files. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Starts as an empty name rather than null.
     */
    public String filename = "";
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public int size;

    public CacheItem() {
    }

    /**
     * Package-private. The fields are strings, booleans, ints and an enum, so the copy shares
     * nothing mutable with other.
     */
    CacheItem(CacheItem other) {
        filename = other.filename;
        pinned = other.pinned;
        state = other.state;
        size = other.size;
    }

    /** A new entry with no file, not pinned, in state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
