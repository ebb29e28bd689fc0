/*
 * Base of the background tasks that learn about one track. Subclasses read the tags and pass them
 * to report, which merges them into item and notifies listener.
 */
package com.welvivik.karam.androapp2020;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Finds out about one track in the background and tells the listener about that track, item,
 * which the creator hands on.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    final MetadataListener listener;
    AudioItem item;

    MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    /** Keeps the tags found on the item, then tells the listener. */
    void report(TrackMetadata metadata) {
        // A tag left null keeps the item's own value. With no tags or no item nothing changes, but
        // the listener is still told, always with an empty StreamInfo.
        if ((metadata != null) && (item != null)) {
            item.artist = (metadata.artist != null) ? metadata.artist : item.artist;
            item.album = (metadata.album != null) ? metadata.album : item.album;
            item.year = (metadata.year != null) ? metadata.year : item.year;
        }

        listener.onMetadataAvailable(item, StreamInfo.empty());
    }

    static void release(MediaMetadataRetriever retriever) {
        // The IOException release may declare is swallowed, so callers can release in a finally
        // block without their own catch.
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to free
        }
    }
}
