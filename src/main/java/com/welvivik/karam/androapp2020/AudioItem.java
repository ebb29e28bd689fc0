/*
 * Parcelable value object for a playlist track, with helpers that classify its source and compare
 * locations. Sameness across spellings goes through normalizeLocation and isSameTrack, while
 * equals demands that every field match. hashCode uses only the location, which stays consistent
 * with equals because equal items share a location. writeToParcel and CREATOR must keep the same
 * field order.
 */
package com.welvivik.karam.androapp2020;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a file, a stream URL or a live stream URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named as the track-types array names them ("asset", "file", "stream",
     * "live").
     */
    public enum Source {
        ASSET, FILE, STREAM, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Case-insensitive match on the constant name. Null or unknown types fall back to ASSET:
         * "Stream" gives STREAM, "video" gives ASSET.
         */
        static Source fromType(String type) {
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return ASSET;
        }
    }

    public String title;
    public String description;
    public String location;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String location, Source source) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.source = source;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isStreamed() {
        // LIVE counts as streamed, so isCacheable also treats live tracks as cacheable.
        return source == Source.STREAM || source == Source.LIVE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only a track fetched from a URL can be downloaded into the cache. */
    public boolean isCacheable() {
        return isStreamed();
    }

    /**
     * Trims the location and drops a "file://" prefix and trailing slashes, so two spellings of
     * one place compare equal.
     */
    public static String normalizeLocation(String location) {
        // Null becomes "", so callers can compare results without null checks.
        String result = (location != null) ? location.trim() : "";

        if (result.startsWith("file://")) {
            result = result.substring("file://".length());
        }

        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /** The same kind of track at the same location, whatever the titles. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // The same reference, including both null, is the same track. Otherwise both need the same
        // source, and their locations must match ignoring case after normalizing. So ASSET "a.mp3"
        // and FILE "a.mp3" differ.
        return (a == b) || ((a != null) && (b != null) && (a.source == b.source)
                && normalizeLocation(a.location).equalsIgnoreCase(normalizeLocation(b.location)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return source == other.source && ObjectUtils.equal(location, other.location)
                && ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // A null location hashes to 0.
        return (location != null) ? location.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(location);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source goes last as its constant name. CREATOR reads it back with valueOf, which
        // throws for a name no constant has.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take title, description
            // and location in write order. The source is filled in after the remaining strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
