/*
 * Holds one snapshot of a stream server's counters and current song title, built only by parse. A
 * page parse cannot read yields null rather than a partly filled object. The single shared empty()
 * instance, with every count zero, is what callers get when there is no status.
 */
package com.welvivik.karam.androapp2020;

/**
 * A live stream server's status, as its status page (/7.html) gives it.
 */
final class StreamInfo {
    /**
     * Shared by every caller of empty(); its package-private fields are writable, so changing them
     * would alter what all callers see.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    int listeners;
    int status;
    int peakListeners;
    int maxListeners;
    int listenerLimit;
    int bitrate;
    private String songTitle = "";

    /** The one instance that stands for no status. */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the page's comma-separated body: current listeners, stream status, peak listeners,
     * max listeners (the listener limit), unique listeners, bitrate and song title. Returns null
     * for anything else.
     */
    static StreamInfo parse(String page) {
        // Tags are stripped and the split stops at 7 fields, so commas inside the song title
        // survive. For example, "<body>3,1,5,100,2,128,Song, Live</body>" gives listeners 3,
        // status 1, peak 5, max 100, bitrate 128 and title "Song, Live". The fifth field, 2 here,
        // is skipped.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        try {
            StreamInfo info = new StreamInfo();
            info.listeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.listenerLimit = info.maxListeners;
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
