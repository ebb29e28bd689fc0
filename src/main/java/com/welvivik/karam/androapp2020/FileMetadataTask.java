/*
 * Reads a track's tags with MediaMetadataRetriever off the main thread and hands them to report,
 * which updates the item and tells the listener.
 */
package com.welvivik.karam.androapp2020;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track in a file or at a URL; one without readable tags is reported without them. */
final class FileMetadataTask extends MetadataTask<String, TrackMetadata> {
    FileMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... locations) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Only the first location is read. One containing "://" uses the URL overload with no
            // headers, and anything else is read as a file path.
            if (locations[0].contains("://")) {
                retriever.setDataSource(locations[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(locations[0]);
            }

            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        report(metadata);
    }
}
