/*
 * Declares the callback through which metadata tasks return item and stream.
 */
package com.welvivik.karam.androapp2020;

/** Told what a metadata task found out about the track it was given. */
public interface MetadataListener {
    void onMetadataAvailable(AudioItem item, StreamInfo stream);
}
