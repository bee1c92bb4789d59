/*
 * Describes one playable track and how it is reached: an asset name or a URL, a TrackType, a title
 * and optional metadata. TrackType drives the source tests (asset, remote, downloadable) used when
 * choosing how to play or cache a track. matches and areSame compare tracks by kind, uri and title
 * only. writeToParcel and CREATOR handle the seven fields in one fixed order, so the two must
 * change together.
 */
package com.mivorio.dev546104.app989479;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset file, a remote audio file or a live stream. It is
 * Parcelable so it can go into a saved instance state or an intent extra.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as the AudioNNNNNN_track_types arrays name it. A podcast entry is a
     * feed; expanding the playlist turns it into one URL item for each enclosure.
     */
    public enum TrackType {
        /**
         * The parcel stores name() and CREATOR reads it back with valueOf, so renaming a constant
         * breaks reading parcels written with the old name.
         */
        ASSET, URL, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The constant for a track type string such as "asset" or "live"; ASSET for an unknown one. */
        public static TrackType fromName(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // The match ignores case and surrounding spaces, so " Live " gives LIVE.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            // Null and unmatched names both fall back to ASSET.
            return ASSET;
        }
    }

    /**
     * A single instance, returned by every call to empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", TrackType.ASSET, "", "");

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The asset file name (below the playlist's folder) or the remote URL. */
    public String uri;
    public TrackType source;

    public AudioItem(String uri, TrackType source, String title, String description) {
        this.uri = uri;
        // A null kind becomes ASSET, so this constructor never leaves source null; writeToParcel
        // calls source.name().
        this.source = (source != null) ? source : TrackType.ASSET;
        this.title = title;
        this.description = description;
    }

    /** The shared item that stands for "no track"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** True when the track is played from the network (a remote file or a live stream). */
    public boolean isRemote() {
        // Everything except ASSET counts as remote, PODCAST included.
        return source != TrackType.ASSET;
    }

    /** True for a remote file that can be downloaded to the cache; a live stream cannot. */
    public boolean isDownloadable() {
        // LIVE and ASSET are excluded.
        return source == TrackType.URL || source == TrackType.PODCAST;
    }

    /** True when other is the same track: same uri, kind and title. Null never matches. */
    public boolean matches(AudioItem other) {
        if (other == this) {
            return true;
        }
        // Description, artist, album and year play no part, so two items differing only there
        // match.
        return other != null
                && source == other.source
                && equal(uri, other.uri)
                && equal(title, other.title);
    }

    /** The same test as {@link #matches(AudioItem)}, for a first item that may be null too. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same. A null and a non-null are not, whichever comes first, because
        // matches rejects a null argument.
        return (a == b) || ((a != null) && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        // Null-safe string comparison: two nulls are equal, and a null never equals a non-null.
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order is uri, kind name, title, description, artist, album, year, and
        // createFromParcel reads in exactly this order.
        out.writeString(uri);
        out.writeString(source.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads follow the constructor's
            // parameter order: uri, kind, title, description. This matches the first four writes.
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
