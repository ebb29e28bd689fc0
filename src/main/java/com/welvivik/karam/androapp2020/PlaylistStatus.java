/*
 * Stages of loading, expanding and saving a playlist, each followed by how it ended; UNKNOWN when
 * nothing is recorded.
 */
package com.welvivik.karam.androapp2020;

/**
 * Where the playlist manager stands; kept by name in its STATUS preference.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
