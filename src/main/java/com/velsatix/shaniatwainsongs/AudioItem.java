/*
 * Describes one playlist track and carries it between components as a parcel. Its track type
 * decides how it is handled: ASSET items are opened from bundled files, REMOTE items are the only
 * cacheable ones, and LIVE_STREAM items are just streamed. keyOf gives the address form that
 * hashCode and isSameItem rely on, while equals compares every field.
 */
package com.velsatix.shaniatwainsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset file, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track; the words are the ones the track_types arrays use.
     */
    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), LIVE_STREAM("live");

        final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type a track_types word names; an unknown word is read from the address.
         */
        static TrackType fromWord(String word, String uri) {
            for (TrackType type : values()) {
                if (type.word.equalsIgnoreCase(word)) return type;
            }
            return isRemoteUri(uri) ? REMOTE : ASSET;
        }
    }

    /**
     * One shared instance, so changing its public fields changes what every caller of empty()
     * sees.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isRemoteUri(String uri) {
        return uri != null && uri.contains("://");
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        // Every non-asset type counts, and so does an ASSET whose address contains "://".
        return trackType != TrackType.ASSET || isRemoteUri(uri);
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * The key two addresses are compared by: trimmed, without a trailing slash.
     */
    public static String keyOf(String uri) {
        String key = uri == null ? "" : uri.trim();
        return key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && keyOf(a.uri).equalsIgnoreCase(keyOf(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Hashes only the key, so items that are equal hash alike; items that isSameItem matches
        // may still hash apart when they differ only in case.
        return keyOf(uri).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel exactly; the type is
        // stored by its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads uri and title first; the description and type given here are placeholders,
            // overwritten below in writeToParcel's order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, TrackType.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // valueOf throws on a name that is not a TrackType.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
