/*
 * Unit tests for Playlist, run under Robolectric. list builds a playlist of n tracks with the
 * given repeat and shuffle modes, and walk records each index that advance lands on. The tests use
 * them to check advance and previous under each repeat mode. They check that the shuffle order is
 * a permutation that playback follows and that it grows when tracks are added. They also check
 * that Serializer writes and reloads every field and fails on a cut-short file.
 */
package com.welvivik.karam.androapp2020;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welvivik.karam.androapp2020.Playlist.AdvanceReason.MANUAL;
import static com.welvivik.karam.androapp2020.Playlist.AdvanceReason.TRACK_ENDED;
import static com.welvivik.karam.androapp2020.Playlist.RepeatMode.*;
import static com.welvivik.karam.androapp2020.Playlist.ShuffleMode.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Track names run t0.mp3, t1.mp3 and so on; the same array goes in as the first two addTracks
     * arguments and null as the last two.
     */
    static Playlist list(int n, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".mp3";
        }
        Playlist.Builder b = new Playlist.Builder("id", "name");
        b.repeatMode = repeat;
        b.shuffleMode = shuffle;
        return b.addTracks(files, files, null, null).build();
    }

    /** The indexes advance moves through, until it stops or after max steps. */
    static List<Integer> walk(Playlist p, Playlist.AdvanceReason reason, int max) {
        List<Integer> seen = new ArrayList<>();
        // max is tested before advance is called, so no extra advance happens once max steps are
        // recorded; an advance that returns false ends the walk without adding an index.
        for (int i = 0; i < max && p.advance(reason); i++) {
            seen.add(p.getCurrentIndex());
        }
        return seen;
    }

    @Test
    public void advanceFollowsRepeatMode() {
        Playlist p = list(3, OFF, SEQUENTIAL);
        // With OFF, a fresh playlist's first advance lands on 0; after 2 the fourth advance
        // returns false, so only three indexes are seen and the index stays at 2.
        assertEquals(List.of(0, 1, 2), walk(p, TRACK_ENDED, 5));
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS wraps from the last index back to 0, so five steps give 0, 1, 2, 0, 1.
        assertEquals(List.of(0, 1, 2, 0, 1), walk(list(3, ALL_TRACKS, SEQUENTIAL), TRACK_ENDED, 5));
        p = list(3, ONE_TRACK, SEQUENTIAL);
        // ONE_TRACK replays the current track when it ends, while MANUAL still moves on and stops
        // after the last track.
        assertEquals(List.of(0, 0, 0), walk(p, TRACK_ENDED, 3));
        assertEquals(List.of(1, 2), walk(p, MANUAL, 5));
        // An empty playlist never advances, even with ALL_TRACKS and SHUFFLE.
        assertFalse(list(0, ALL_TRACKS, SHUFFLE).advance(MANUAL));
    }

    @Test
    public void previousStopsOrWraps() {
        Playlist p = list(3, OFF, SEQUENTIAL);
        // On a fresh playlist previous lands on 0; at index 0 with OFF it returns false and leaves
        // the index alone, while ALL_TRACKS wraps it to 2.
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderIsFollowed() {
        Playlist p = list(6, ALL_TRACKS, SHUFFLE);
        // The order is copied first, so the expectation is fixed before walking.
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        sorted.sort(null);
        assertEquals(List.of(0, 1, 2, 3, 4, 5), sorted);
        List<Integer> twice = new ArrayList<>(order);
        twice.add(order.get(0));
        // Seven steps follow the six-entry order once, then wrap to its first entry.
        assertEquals(twice, walk(p, TRACK_ENDED, 7));
        assertTrue(p.previous());
        // previous steps back along the shuffle order, from order[0] to order[5] and then
        // order[4].
        assertEquals(order.get(5), (Integer) p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(order.get(4), (Integer) p.getCurrentIndex());
        p.repeatMode = OFF;
        p.setCurrentIndex(order.get(5));
        // With OFF, advance from the last entry of the shuffle order returns false.
        assertFalse(p.advance(MANUAL));
        p.items.add(new AudioItem("x", "", "x.mp3", AudioItem.Source.FILE));
        p.advance(MANUAL);
        // The item is added straight to items, and the next advance extends the shuffle order to
        // cover all 7 tracks; its return value is not checked.
        assertEquals(7, p.shuffleOrder.size());
    }

    static String fields(Playlist p) {
        // Every compared field is joined into one string, current index and shuffle order
        // included, so a single assertEquals checks them all.
        return Arrays.asList(p.key, p.id, p.name, p.description, p.language, p.category, p.version, p.className,
                p.folder, p.sourceType, p.shuffleMode, p.repeatMode, p.loadMode, p.playbackState, p.getCurrentIndex(),
                p.shuffleOrder).toString();
    }

    @Test
    public void serializerRoundTrip() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Playlist.Builder b = new Playlist.Builder("id", "name");
        b.key = "key";
        b.description = "d";
        b.language = "en";
        b.version = "2";
        b.className = "C";
        b.folder = "sub";
        b.repeatMode = ONE_TRACK;
        b.shuffleMode = SHUFFLE;
        // The third array holds one entry for two tracks; the fourth names the kinds, and "live"
        // must come back as Source.LIVE.
        Playlist p = b.addTracks(new String[] { "a.mp3", "http://h/live" }, new String[] { "A", "L" },
                new String[] { "da" }, new String[] { "file", "live" }).build();
        p.items.get(0).artist = "Ar";
        p.items.get(0).year = "1999";
        p.setCurrentIndex(1);
        p.playbackState = AudioService.PlaybackState.Paused;
        // Mode 0 is Context.MODE_PRIVATE, so this writes the app-private file "p" that load reads
        // back.
        try (DataOutputStream out = new DataOutputStream(c.openFileOutput("p", 0))) {
            new Playlist.Serializer(p).write(out);
        }
        Playlist.Serializer s = new Playlist.Serializer();
        s.load(c, "p");
        assertEquals(Playlist.Serializer.State.COMPLETED, s.state);
        // The Playlist is built from the serializer after load has finished with COMPLETED.
        Playlist q = new Playlist(s, c);
        assertEquals(fields(p), fields(q));
        assertEquals(p.items, q.items);
        assertEquals(AudioItem.Source.LIVE, q.items.get(1).source);

        try (RandomAccessFile f = new RandomAccessFile(new File(c.getFilesDir(), "p"), "rw")) {
            // Cutting the file to half its length makes load run out of data, so it throws
            // IOException and sets state to FAILED.
            f.setLength(f.length() / 2);
        }
        Playlist.Serializer t = new Playlist.Serializer();
        assertThrows(IOException.class, () -> t.load(c, "p"));
        assertEquals(Playlist.Serializer.State.FAILED, t.state);
    }
}
