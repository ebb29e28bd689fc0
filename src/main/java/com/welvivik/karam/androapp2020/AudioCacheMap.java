/*
 * In-memory audio cache keyed by source URL, plus a binary file format for persisting it. Each
 * CacheItem holds whether its download is kept, a file path (stored relative to getDirectory()
 * when the file lies there), a state and a playback position. Lookups on unknown URLs return a
 * fresh empty item without storing it, while every setter creates the item on first use. save and
 * load must write and read the fields in the same order.
 */
package com.welvivik.karam.androapp2020;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem per URL, with the downloads' files under getDirectory().
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String fromUri, String filePath, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Written first by save and checked first by load, so files of another format are rejected
     * before any entry is read.
     */
    private static final int MAGIC = 0x41434d31;

    /**
     * Volatile so a listener set on one thread is seen by the threads that change states.
     */
    volatile AudioCache.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Downloaded and kept. */
    boolean isCached(String fromUri) {
        CacheItem item = find(fromUri);
        return (item != null) && item.persistent;
    }

    boolean hasItem(String fromUri) {
        return find(fromUri) != null;
    }

    CacheItem getItem(String fromUri) {
        CacheItem item = find(fromUri);
        // Unknown URLs get a new empty item that is not stored, so reading never grows the map.
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.State getState(String fromUri) {
        return getItem(fromUri).state;
    }

    /** The absolute path of a URL's file, or of a file name kept in the cache directory. */
    String getFilePath(String key) {
        CacheItem item = find(key);
        String path = (item != null) ? item.filePath : key;

        if ((path == null) || path.isEmpty() || ((item == null) && path.contains("://"))) {
            return "";
        }

        // Relative paths resolve against the cache directory: a stored "a.mp3" yields
        // getDirectory() plus "/a.mp3". An absolute path is returned unchanged.
        return new File(path).isAbsolute() ? path : new File(getDirectory(), path).getPath();
    }

    /** Kept as a name in the cache directory when the file lies there. */
    void setFilePath(String fromUri, String filePath) {
        String directory = getDirectory() + File.separator;
        // Example: with filePath equal to getDirectory() + "/x.mp3", only "x.mp3" is stored; a
        // path elsewhere is stored in full. getFilePath reverses this.
        item(fromUri).filePath = filePath.startsWith(directory) ? filePath.substring(directory.length()) : filePath;
    }

    /** A file in the cache directory named after the URL's last segment, made unique by the URL. */
    String createFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, so "a
        // b.mp3" gives "a_b.mp3". A URL with no last segment uses "audio".
        name = ((name != null) && !name.isEmpty()) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
        // The hex hash of the whole URL prefixes the name, so ".../a/x.mp3" and ".../b/x.mp3" get
        // different files whenever their hash codes differ.
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    void setStatus(String fromUri, CacheItem.State state) {
        item(fromUri).state = state;
        // Read once into a local so the null check and the call see the same listener.
        AudioCache.StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).persistent = downloaded;
    }

    /** Saves the playback position. */
    void setProgress(String fromUri, int position) {
        item(fromUri).position = position;
    }

    /** Takes the other map's items for URLs it has none of, or has no download of. */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());

            // Example: mine not kept and theirs kept, theirs replaces mine; both kept, mine stays.
            // The other map's item object itself is put here.
            if ((mine == null) || (!mine.persistent && entry.getValue().persistent)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the map to the app's private file of that name. */
    void save(Context context, String fileName) throws IOException {
        // Copied first so the count written next always matches the entries written after it, even
        // if items change meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);

        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(MAGIC);

            out.writeInt(snapshot.size());

            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.persistent);
                // writeUTF cannot take null, so a missing path is written as "" and load reads it
                // back as "", not null.
                out.writeUTF((item.filePath != null) ? item.filePath : "");
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
        }
    }

    /**
     * Reads the app's private file of that name into a new map. Throws FileNotFoundException when
     * there is none and IOException when it is not a cache file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not an audio cache file: " + fileName);
            }

            // The entry count is read once, in the loop header, right after the header check.
            for (int i = 0, n = in.readInt(); i < n; i++) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.persistent = in.readBoolean();
                item.filePath = in.readUTF();
                String state = in.readUTF();

                try {
                    item.state = CacheItem.State.valueOf(state);
                } catch (IllegalArgumentException e) {
                    // An unknown state name makes the whole file fail as an IOException instead of
                    // skipping that entry.
                    throw new IOException("Unknown cache state: " + state);
                }

                item.position = in.readInt();
                map.items.put(key, item);
            }
        }

        return map;
    }

    private CacheItem find(String fromUri) {
        return (fromUri != null) ? items.get(fromUri) : null;
    }

    private CacheItem item(String fromUri) {
        // Creates and stores an empty item on first use, so setters never meet null.
        CacheItem item = items.get(fromUri);

        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }

        return item;
    }
}
