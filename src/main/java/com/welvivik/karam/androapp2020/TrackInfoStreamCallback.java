package com.welvivik.karam.androapp2020;

/**
 * Passes stream metadata for one item back to the owner.
 */
final class TrackInfoStreamCallback implements StreamMetadataTask.Callback {
    final AudioItem item;
    final Audio599135 owner;

    TrackInfoStreamCallback(Audio599135 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String streamURL, int responseCode) {
        // Only an unreachable server or a page that is no status page records the URL as the last
        // failure. Every other code is ignored.
        if (responseCode != StreamMetadataTask.ERROR_UNREACHABLE) {
            if (responseCode != StreamMetadataTask.ERROR_BAD_PAGE) {
                return;
            }
        }
        this.owner.lastFailedUrl = streamURL;
    }
}
