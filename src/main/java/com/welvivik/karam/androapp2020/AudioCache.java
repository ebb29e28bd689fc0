/*
 * Declares the callback that reports each track's cache state change by file name.
 */
package com.welvivik.karam.androapp2020;

/**
 * Keeps tracks' cache states; its StatusListener hears of every change.
 */
interface AudioCache {
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.State status);
    }
}
