/*
 * An immutable holder that the tag loaders produce and hand to TrackInfoCallback; it keeps the
 * retriever's strings unchanged, so year is in whatever form the file stores it.
 */
package com.mivorio.dev546104.app989479;

/**
 * The tags of an audio file as MediaMetadataRetriever reads them; a tag the file lacks is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
