/*
 * Runnable that shows track info built only from the audio item. After removing dialog 3,
 * releasing the background track-info service and saving playback state, it copies the item's
 * title and description, clears the artist, album, year and shoutcast fields, marks the item
 * played and shows dialog 2.
 */
package com.welvivik.karam.androapp2020;

final class TrackInfoFallback implements Runnable {

    private final Audio599135 owner;

    private final AudioItem item;

    TrackInfoFallback(Audio599135 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.releaseBackgroundTrackInfoService();
        this.owner.savePlaybackState();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.markAsPlayedWithTimestamp();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
