/*
 * Declares one callback that receives tags read from a track.
 */
package com.welvivik.karam.androapp2020;

/** Takes the tags read from a track. */
interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
