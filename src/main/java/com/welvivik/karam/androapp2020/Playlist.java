/*
 * Models a playlist: descriptive fields, AudioItems, a current index, and the shuffle and repeat
 * modes that drive advance and previous. Navigation goes through a play order, either plain index
 * order or a stored shuffle order that is rebuilt whenever its length no longer matches the items.
 * Builder turns parallel resource arrays into items and snapshots them into a new Playlist.
 * Serializer writes every field in a fixed binary layout and load reads it back, after which the
 * Serializer constructor adopts the result. Both helpers keep a volatile state so another thread
 * can cancel or watch them.
 */
package com.welvivik.karam.androapp2020;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of AudioItems with its current track, shuffle order and repeat and shuffle modes.
 */
public class Playlist {
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum SourceType {
        AUTOMATIC
    }

    /** Why the player moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    /**
     * One Random is shared by all playlists and created lazily by initialize.
     */
    private static Random random;

    public String key;
    public String id;
    public String name;
    public String description;
    public String language;
    public String category;
    public String version;
    public SourceType sourceType = SourceType.AUTOMATIC;
    /** The asset sub-folder the asset tracks lie in; empty for the assets' root. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String className;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Builder.LoadMode loadMode = Builder.LoadMode.RESOURCES;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The value -1 means no track is selected. setCurrentIndex keeps it either -1 or a valid
     * index.
     */
    private int currentIndex = -1;

    /**
     * Used by Builder.build and Serializer.load, which fill the fields themselves.
     */
    Playlist() {
    }

    /** The playlist a Serializer has read. */
    public Playlist(Serializer serializer, Context context) {
        // The serializer must already hold a loaded playlist. The items and shuffle order lists
        // are taken over, not copied, so both objects share them.
        Playlist read = serializer.playlist;
        key = read.key;
        id = read.id;
        name = read.name;
        description = read.description;
        language = read.language;
        category = read.category;
        version = read.version;
        sourceType = read.sourceType;
        folder = read.folder;
        shuffleMode = read.shuffleMode;
        className = read.className;
        repeatMode = read.repeatMode;
        loadMode = read.loadMode;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        playbackState = read.playbackState;
        currentIndex = read.currentIndex;
    }

    /**
     * Synchronized, so concurrent first shuffles still create only one Random.
     */
    static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /** Playlists are kept in saved state wherever the app has its private files folder. */
    static boolean hasSavedState(Context context) {
        return context.getFilesDir() != null;
    }

    public int size() {
        // A null item list counts as empty, which makes every index invalid.
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public boolean canSelect(int index) {
        return getItem(index) != null;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.location : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range selects nothing (-1). */
    public void setCurrentIndex(int index) {
        // With 3 items, index 5 or -2 clears the selection to -1 rather than keeping an invalid
        // index.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist (the same id), whatever items it holds now. */
    public boolean isSameAs(Playlist other) {
        // Two distinct playlists with null ids never match, even if their contents agree.
        return (other != null) && ((other == this) || ((id != null) && id.equals(other.id)));
    }

    /** Makes a new random play order of all the indexes. */
    public void shuffle() {
        initialize();
        List<Integer> order = new ArrayList<>();

        for (int i = 0, n = size(); i < n; i++) {
            order.add(i);
        }

        // For 3 items, the order [0, 1, 2] may become, say, [2, 0, 1]. Each index appears exactly
        // once.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** The play order: the shuffle order while shuffling (made anew when it no longer fits). */
    private List<Integer> order() {
        int n = size();

        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stale order after items were added or removed is replaced by a new random one, so
            // advance never reads a missing index.
            if ((shuffleOrder == null) || (shuffleOrder.size() != n)) {
                shuffle();
            }

            return shuffleOrder;
        }

        // Sequential mode builds a fresh identity list on each call, leaving any stored shuffle
        // order untouched.
        List<Integer> order = new ArrayList<>(n);

        for (int i = 0; i < n; i++) {
            order.add(i);
        }

        return order;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; past the
     * last track ALL_TRACKS wraps to the first and OFF stops. Returns false when nothing follows.
     */
    public boolean advance(AdvanceReason reason) {
        int n = size();

        if (n == 0) {
            return false;
        }

        // ONE_TRACK repeats only at a track's natural end; a MANUAL advance still moves on.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return true;
        }

        List<Integer> order = order();
        // With nothing selected the position is -1, so the next step selects the first index in
        // play order.
        int position = order.indexOf(currentIndex);

        // With order [2, 0, 1] and current index 1, the position is 2 and 3 < 3 fails. ALL_TRACKS
        // then wraps to index 2, and OFF returns false with the index unchanged.
        if (position + 1 < n) {
            currentIndex = order.get(position + 1);
            return true;
        }

        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }

        return false;
    }

    /**
     * Moves to the track before in play order; before the first, ALL_TRACKS wraps to the last.
     * With nothing selected the first track is selected. Returns false when it stays.
     */
    public boolean previous() {
        int n = size();

        if (n == 0) {
            return false;
        }

        List<Integer> order = order();
        // With order [2, 0, 1] and current index 0, the position is 1, so the previous track is
        // index 2.
        int position = order.indexOf(currentIndex);

        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (position < 0) {
            currentIndex = order.get(0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(n - 1);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Builds a playlist from the track resource arrays.
     */
    public static class Builder {
        public enum State {
            PENDING, RUNNING, COMPLETED, CANCELLED
        }

        public enum LoadMode {
            RESOURCES
        }

        public String key;
        public String id;
        public String name;
        public String description;
        public String language;
        public String category;
        public String version;
        public String className;
        public String folder = "";
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public LoadMode loadMode = LoadMode.RESOURCES;
        /**
         * Volatile, so a cancel from another thread is seen by a running addTracks loop and by
         * build.
         */
        public volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * All identifying fields stay null, so build gives a playlist with null key and id unless
         * they are set before building.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The previous tracks are dropped, so the arrays given here become the whole track
            // list.
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        /** One track per file; a missing title, description or type counts as empty. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled builder stays cancelled; adding tracks does not revive it.
            if (!isCancelled()) {
                state = State.RUNNING;
            }

            // The file count sets how many tracks there are. A cancel mid-loop keeps the tracks
            // added so far.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                        AudioItem.Source.fromType(at(types, i))));
            }

            return this;
        }

        private static String at(String[] values, int i) {
            // A null array or a short one gives an empty string; for example, i = 3 with two
            // titles yields "".
            return ((values != null) && (i < values.length)) ? values[i] : "";
        }

        /** A playlist built with only a key takes the key as its id. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.id = (id != null) ? id : key;
            playlist.name = name;
            playlist.description = description;
            playlist.language = language;
            playlist.category = category;
            playlist.version = version;
            playlist.className = className;
            playlist.folder = folder;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.loadMode = loadMode;
            // The items are copied, so later addTracks or setResources calls do not change a
            // playlist already built.
            playlist.items = new ArrayList<>(items);

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A shuffled playlist gets its random order now rather than at its first advance.
                playlist.shuffle();
            }

            // A cancel seen here still returns the playlist, but state stays CANCELLED.
            if (!isCancelled()) {
                state = State.COMPLETED;
            }

            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Writes a playlist to a stream, and reads one back from the app's private file.
     */
    public static class Serializer {
        public enum State {
            PENDING, RUNNING, COMPLETED, FAILED, CANCELLED
        }

        /**
         * The first int of every file, which load checks before reading anything else.
         */
        private static final int MAGIC = 0x504c5331;

        public volatile State state = State.PENDING;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        Playlist playlist;

        /** To load. */
        public Serializer() {
        }

        /** To save. */
        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            // The write time is stored in the file and kept on this serializer.
            timestamp = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeLong(timestamp);

            // Field order here must match load exactly, since the layout holds no field names.
            for (String value : new String[] { p.key, p.id, p.name, p.description, p.language, p.category,
                    p.version, p.className, p.folder }) {
                writeString(out, value);
            }

            // Enums are stored by name, so a null mode, state or item source throws
            // NullPointerException.
            out.writeUTF(p.sourceType.name());
            out.writeUTF(p.shuffleMode.name());
            out.writeUTF(p.repeatMode.name());
            out.writeUTF(p.loadMode.name());
            out.writeUTF(p.playbackState.name());
            // The current index is written raw; load clamps it against the items actually read.
            out.writeInt(p.currentIndex);
            out.writeInt(p.size());

            for (int i = 0, n = p.size(); i < n; i++) {
                AudioItem item = p.items.get(i);

                for (String value : new String[] { item.title, item.description, item.location, item.artist,
                        item.album, item.year }) {
                    writeString(out, value);
                }

                out.writeUTF(item.source.name());
            }

            // The count -1 marks no shuffle order, so it reads back as null rather than as an
            // empty list.
            out.writeInt((p.shuffleOrder != null) ? p.shuffleOrder.size() : -1);

            if (p.shuffleOrder != null) {
                for (Integer index : p.shuffleOrder) {
                    out.writeInt(index);
                }
            }
        }

        /**
         * Reads the private file written by write. Throws FileNotFoundException when there is
         * none and IOException when it is not a playlist file.
         */
        public void load(Context context, String filename) throws IOException {
            // A serializer cancelled before loading reads nothing and keeps state CANCELLED.
            if (isCancelled()) {
                return;
            }

            state = State.RUNNING;

            // A missing file makes openFileInput throw FileNotFoundException, an IOException, so
            // the catch below marks FAILED and rethrows it.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != MAGIC) {
                    throw new IOException("Not a playlist file: " + filename);
                }

                // The write time is held locally and published only after the whole file has been
                // read.
                long written = in.readLong();
                Playlist p = new Playlist();
                p.key = readString(in);
                p.id = readString(in);
                p.name = readString(in);
                p.description = readString(in);
                p.language = readString(in);
                p.category = readString(in);
                p.version = readString(in);
                p.className = readString(in);
                p.folder = readString(in);
                p.sourceType = readEnum(in, SourceType.class);
                p.shuffleMode = readEnum(in, ShuffleMode.class);
                p.repeatMode = readEnum(in, RepeatMode.class);
                p.loadMode = readEnum(in, Builder.LoadMode.class);
                p.playbackState = readEnum(in, AudioService.PlaybackState.class);
                int current = in.readInt();
                int n = in.readInt();

                for (int i = 0; i < n; i++) {
                    // A cancel mid-read returns with playlist and timestamp unchanged, and
                    // try-with-resources still closes the file.
                    if (isCancelled()) {
                        return;
                    }

                    // Java evaluates arguments left to right, so title, description and location
                    // are read in the order write stored them.
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in), null);
                    item.artist = readString(in);
                    item.album = readString(in);
                    item.year = readString(in);
                    item.source = readEnum(in, AudioItem.Source.class);
                    p.items.add(item);
                }

                int orderSize = in.readInt();

                // For a negative count shuffleOrder stays null, and order() builds one when
                // needed.
                if (orderSize >= 0) {
                    p.shuffleOrder = new ArrayList<>(orderSize);

                    for (int i = 0; i < orderSize; i++) {
                        p.shuffleOrder.add(in.readInt());
                    }
                }

                // Clamps a saved index that no longer fits; for example, 7 with 5 items becomes
                // -1.
                p.setCurrentIndex(current);
                // The playlist is set only after every field is read, so a failed load never
                // exposes a half-filled playlist.
                playlist = p;
                timestamp = written;

                if (!isCancelled()) {
                    state = State.COMPLETED;
                }
            } catch (IOException e) {
                // A failure during a cancelled load leaves state CANCELLED, but the exception
                // still reaches the caller.
                if (!isCancelled()) {
                    state = State.FAILED;
                }

                throw e;
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // The flag keeps null apart from an empty string. writeUTF throws
            // UTFDataFormatException for a value over 65535 encoded bytes.
            out.writeBoolean(value != null);

            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException {
            String value = in.readUTF();

            try {
                return Enum.valueOf(type, value);
            } catch (IllegalArgumentException e) {
                // An unknown constant name becomes an IOException, so load treats it like any
                // other unreadable file and marks FAILED.
                throw new IOException("Unknown " + type.getSimpleName() + ": " + value);
            }
        }
    }
}
