/*
 * Reads tags in doInBackground with a MediaMetadataRetriever over the first asset descriptor's
 * byte range (offset and length), not the whole file. onPostExecute then passes the result, or
 * null on failure, to report.
 */
package com.welvivik.karam.androapp2020;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset track's tags; a track without readable tags is reported without them. */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {
    AssetMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // The descriptor is closed by try-with-resources and the retriever released in finally, on
        // success and failure alike. Any exception, including an empty descriptor array, becomes a
        // null result.
        try (AssetFileDescriptor fd = descriptors[0]) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackMetadata.from(retriever);
        } catch (Exception e) {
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
