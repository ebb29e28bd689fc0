/*
 * Holds a track's artist, album and year as read from a MediaMetadataRetriever.
 */
package com.welvivik.karam.androapp2020;

import android.media.MediaMetadataRetriever;

/** A track's tags. */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The retriever must already have a data source set. extractMetadata returns null for a tag
     * the file lacks, so any of the three fields can be null.
     */
    static TrackMetadata from(MediaMetadataRetriever retriever) {
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
