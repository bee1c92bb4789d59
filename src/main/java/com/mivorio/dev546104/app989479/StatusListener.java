/*
 * Callback contract for changes to cache entries: each call gives the entry's URL and its new
 * CacheItem state.
 */
package com.mivorio.dev546104.app989479;

import com.mivorio.dev546104.app989479.CacheItem.CacheState;

/**
 * Told by {@link AudioCacheMap} whenever an entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheState status);
}
