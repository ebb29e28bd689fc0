/*
 * Holds one process-wide switch for automatically downloading queued tracks.
 */
package com.welvivik.karam.androapp2020;

final class ConnectionSettings {
    /** Whether queued tracks download on their own; off unless turned on. */
    static volatile boolean autoDownload;

    private ConnectionSettings() {
    }

    static boolean isAutoDownloadEnabled() {
        return autoDownload;
    }
}
