package com.welvivik.karam.androapp2020;

/** Watches the audio cache for a screen; the screen drops it with its cache connection. */
final class CacheObserver {
}
