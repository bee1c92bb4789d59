package com.mivorio.dev546104.app989479;

/**
 * Marks the audio cache service as the screens see it through their cache connection.
 */
public interface AudioCacheBinding {
}
