/*
 * Metadata callback that removes dialog 3 and releases the background track-info service. It fills
 * the owner's track-info fields from the item's title and description and from the received
 * artist, album and year, then marks the item played, saves playback state and shows dialog 2.
 */
package com.welvivik.karam.androapp2020;

final class TrackMetadataCallback implements MetadataCallback {
    TrackMetadataCallback(Audio599135 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    final private Audio599135 owner;
    final private AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.releaseBackgroundTrackInfoService();
        owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year, as
        // TrackInfoFallback does.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.markAsPlayedWithTimestamp();
        // The flag is set before savePlaybackState and showDialog run.
        owner.showingTrackInfo = true;
        owner.savePlaybackState();
        owner.showDialog(2);
    }
}
