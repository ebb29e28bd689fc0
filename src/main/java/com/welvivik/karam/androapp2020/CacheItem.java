/*
 * Holds what the audio cache records for one URL: where its file is, whether the file stays, the
 * item's state and a saved playback position.
 */
package com.welvivik.karam.androapp2020;

/**
 * What the audio cache keeps for one URL.
 */
final class CacheItem {
    /** An item's cache state, as the cache service, its listeners and the player screen set it. */
    enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
    }

    /** The downloaded file is kept in the cache. */
    boolean persistent;
    /** The file's name in the cache directory, or its absolute path. */
    String filePath;
    State state = State.NONE;
    /** The saved playback position, in milliseconds. */
    int position;

    /**
     * A fresh item is not persistent, has no file path, is in state NONE and has position 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
