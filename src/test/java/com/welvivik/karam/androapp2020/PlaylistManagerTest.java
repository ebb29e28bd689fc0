/*
 * Checks how the playlist manager service loads, expands and saves the playlist as the screen
 * starts and stops. Each test records two sequences. flow holds the manager actions requested
 * (LOAD, EXPAND, SAVE), logged while run dispatches them, together with the results broadcast
 * locally, each with its status extra appended. statuses holds every status string written to the
 * manager's shared preferences. The tests compare these sequences, the saved playlist file and the
 * rows shown, and they clear both lists at each start so that only that start is counted.
 */
package com.welvivik.karam.androapp2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes the action and broadcast names; without its trailing dot, it is also the
     * preferences file name.
     */
    static final String P = "com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.";
    /**
     * This is the form titles returns: each row's title followed by a semicolon.
     */
    static final String TRACKS = "First Track;Second Track;Third Track;";

    /** A context that keeps no saved state. */
    public static class NoFiles extends Audio599135 {
        /**
         * With no files directory the screen has nowhere to keep a playlist file, and
         * withoutSavedStateListComesFromResources checks what it does then.
         */
        @Override
        public File getFilesDir() {
            return null;
        }
    }

    Host host;
    File file;
    final List<String> flow = new ArrayList<>();
    final List<String> statuses = new ArrayList<>();
    /**
     * Logs each changed key's new value. The listener is kept in a field because SharedPreferences
     * does not hold a strong reference to it.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener watch = (p, k) -> statuses.add(p.getString(k, ""));

    @Before
    public void setUp() {
        host = new Host();
        file = new File(host.app.getFilesDir(), "Audio599135_playlist.json");
        host.app.getSharedPreferences(P.substring(0, P.length() - 1), 0).registerOnSharedPreferenceChangeListener(watch);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(P + "broadcast." + a);
        }
        // Adding the default category lets broadcasts that carry it still match; intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.STATUS");
                // Strips P and "broadcast." (10 characters) along with the "PLAYLIST_" prefix. For
                // example, NOT_LOADED with status NOT_FOUND logs as "NOT_LOADED:NOT_FOUND".
                flow.add(i.getAction().substring(P.length() + 10).replace("PLAYLIST_", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    /** Host.run, logging the manager's requests. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // This is the same loop as Host.run, plus logging; the update step idles after each
        // dispatch so the broadcasts it posted arrive in order.
        for (Intent next; (next = shadowOf(host.app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String a = String.valueOf(next.getAction());
            if (a.startsWith(P)) {
                // Drops P and "action." (7 characters), so a load request logs as "LOAD"; intents
                // for the player carry other actions and are not logged.
                flow.add(a.substring(P.length() + 7));
            }
            host.dispatch(next);
        }
    }

    <T extends Audio599135> ActivityController<T> start(Class<T> type) {
        flow.clear();
        statuses.clear();
        ActivityController<T> c = Robolectric.buildActivity(type,
                host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup();
        run();
        return c;
    }

    static String titles(Audio599135 a) {
        // The recycler's first child holds the rows, and each row shows its title in text1.
        ViewGroup rows = (ViewGroup) a.recyclerView.getChildAt(0);
        String s = "";
        for (int i = 0; i < rows.getChildCount(); i++) {
            s += ((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText() + ";";
        }
        return s;
    }

    static MenuItem refresh(Audio599135 a) {
        return shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstStartRebuildsAndSaves() {
        Audio599135 a = start(Audio599135.class).get();
        // With no file yet, the load reports NOT_FOUND, so the list is rebuilt by expanding and
        // then saved.
        assertEquals("[LOAD, NOT_LOADED:NOT_FOUND, EXPAND, EXPANDED, SAVED]", flow.toString());
        assertEquals("[LOADING, NOT_FOUND, EXPANDING, EXPANDED, SAVING, SAVED]", statuses.toString());
        assertTrue(file.length() > 0);
        assertEquals(TRACKS, titles(a));
        assertTrue(refresh(a).isVisible());
    }

    @Test
    public void stopSavesAndNextStartLoads() {
        ActivityController<Audio599135> c = start(Audio599135.class);
        // Deleting the file first means its reappearance proves the save was made on stop.
        file.delete();
        flow.clear();
        c.pause().stop();
        run();
        assertEquals("[SAVE, SAVED]", flow.toString());
        assertTrue(file.exists());
        c.destroy();
        Audio599135 a = start(Audio599135.class).get();
        // A fresh file loads without rebuilding, and it is saved again afterwards.
        assertEquals("[LOAD, LOADED, SAVE, SAVED]", flow.toString());
        assertEquals("[LOADING, FRESH, SAVING, SAVED]", statuses.toString());
        assertEquals(TRACKS, titles(a));
    }

    @Test
    public void staleOrBadFileIsRebuilt() throws Exception {
        start(Audio599135.class).pause().stop().destroy();
        run();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // Writing a time 25 hours in the past at offset 4 makes the next start report the file
            // as STALE, as the flow below shows.
            f.seek(4);
            f.writeLong(System.currentTimeMillis() - 25 * 3600_000L);
        }
        ActivityController<Audio599135> c = start(Audio599135.class);
        assertEquals("[LOAD, NOT_LOADED:STALE, EXPAND, EXPANDED, SAVED]", flow.toString());
        assertEquals(TRACKS, titles(c.get()));
        Playlist.Serializer s = new Playlist.Serializer();
        s.load(host.app, file.getName());
        // The rebuilt file carries a new timestamp, within one minute of now.
        assertTrue(System.currentTimeMillis() - s.timestamp < 60_000);
        c.pause().stop().destroy();
        run();

        try (FileOutputStream out = new FileOutputStream(file)) {
            // This JSON parses but gives the manager no usable playlist, so loading fails with
            // ERROR_LOADING and the list is rebuilt.
            out.write("{\"tracks\": []}".getBytes());
        }
        start(Audio599135.class);
        assertEquals("[LOAD, NOT_LOADED:ERROR_LOADING, EXPAND, EXPANDED, SAVED]", flow.toString());
    }

    /** EXPAND hands the expanded playlist to a player that waits for it, which plays its track. */
    @Test
    public void expandedPlaylistReachesTheWaitingPlayer() {
        // The player is asked for track 1 of a list that does not exist yet. When the screen's
        // start expands that list, the player picks it up and plays the track.
        host.player.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio599135/playlist_1039618_886711_599135")
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        start(Audio599135.class);
        assertEquals("Second Track", host.player.getTitle());
    }

    @Test
    public void refreshRebuildsWithSpinner() {
        Audio599135 a = start(Audio599135.class).get();
        Object before = ((PlaylistAdapter) a.recyclerView.getAdapter()).playlist;
        file.delete();
        flow.clear();
        a.onOptionsItemSelected(refresh(a));
        // While the rebuild runs, the refresh item shows a ProgressBar, which is removed once the
        // rebuild ends.
        assertTrue(refresh(a).getActionView() instanceof ProgressBar);
        run();
        assertNull(refresh(a).getActionView());
        assertEquals("[EXPAND, EXPANDED, SAVED]", flow.toString());
        assertTrue(file.exists());
        Playlist now = ((PlaylistAdapter) a.recyclerView.getAdapter()).playlist;
        // The refresh yields a new playlist object, and it is the same one the player now holds.
        assertNotSame(before, now);
        assertSame(now, host.player.getPlaylist());
        assertEquals(TRACKS, titles(a));
    }

    @Test
    public void saveAndCancelIntents() {
        // The service is built directly, so each intent is handled on this thread without the Host
        // queue.
        Audio599135_PlaylistManager m = Robolectric.buildService(Audio599135_PlaylistManager.class).create().get();
        Intent save = new Intent(P + "action.SAVE").putExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.FILENAME", file.getName());
        // Host cleared the current playlist, so there is nothing to save: the status becomes
        // ERROR_SAVING and no file is written.
        m.onHandleIntent(save);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio599135_PlaylistManager.readStatus(host.app));
        assertFalse(file.exists());
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.key = "k";
        Audio599135_PlaylistManager.setCurrentPlaylist(b.build());
        m.onHandleIntent(save);
        assertEquals(PlaylistStatus.SAVED, Audio599135_PlaylistManager.readStatus(host.app));
        assertTrue(file.exists());

        // After CANCEL the service stops itself, and the load and expand handled afterwards report
        // CANCELLED states.
        m.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        assertTrue(shadowOf(m).isStoppedBySelf());
        m.onHandleIntent(Audio599135_PlaylistManager.createLoadIntent(host.app, file.getName()));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio599135_PlaylistManager.readStatus(host.app));
        m.onHandleIntent(new Intent(P + "action.EXPAND"));
        // Local broadcasts are posted to the main looper, so idling delivers them before the flow
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR:ERROR_SAVING, SAVED, ERROR:CANCELLED_LOADING, ERROR:CANCELLED_EXPANDING]",
                flow.subList(0, 4).toString());
    }

    @Test
    public void withoutSavedStateListComesFromResources() {
        ActivityController<NoFiles> c = start(NoFiles.class);
        // Without a files directory, neither start nor stop requests anything from the manager,
        // the rows come from resources, and no refresh item is offered.
        assertEquals("[]", flow.toString());
        assertEquals(TRACKS, titles(c.get()));
        assertNull(refresh(c.get()));
        c.pause().stop();
        run();
        assertEquals("[]", flow.toString());
    }
}
