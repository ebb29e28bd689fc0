/*
 * Robolectric tests of the track info dialog, picked from the track context menu. Each test
 * launches the screen and starts an HTTP server on a free loopback port, whose /7.html returns
 * page and counts queries. Tracks are added to the current playlist before being asked about. The
 * tests cover asset and live-stream text and a failed stream URL that is remembered and not
 * queried again. They also cover cancelling the progress dialog, an asset that cannot be opened,
 * and the dialog coming back after recreate. ManagedDialogs routes the Activity's managed-dialog
 * calls to the platform code.
 */
package com.welvivik.karam.androapp2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Job 12 (track info from the track context menu) and its rotation part of job 16. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Robolectric's ShadowActivity keeps its own dialog map: removeDialog does not dismiss, a shown
     * dialog is prepared only once and nothing is saved on rotation. Run the platform's own code.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The Activity being shadowed, on which reflector calls the platform methods.
         */
        @RealObject
        private Activity real;

        @Implementation
        protected void showDialog(int id) {
            // With @Direct, reflector runs the Activity's own method body instead of this shadow,
            // so the call does not loop back here.
            reflector(Platform.class, real).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Platform.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Platform.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    private Host host;
    private ActivityController<Audio599135> controller;
    private HttpServer server;
    private final AtomicInteger queries = new AtomicInteger();
    /**
     * The liveStream test shows how it reads: 3 current, 10 peak, 100 max listeners, 128 kbps and
     * the song title "Some Song".
     */
    private String page = "<html><body>3,1,10,100,5,128,Some Song</body></html>";

    @Before
    public void setUp() throws Exception {
        host = new Host();
        controller = host.launch();
        // Port 0 lets the system choose a free port; stream() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, and every request to it increments queries, so the tests can
        // tell how often the screen fetched it.
        server.createContext("/7.html", exchange -> {
            queries.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the client reads the whole page.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Adds a track to the playlist the screen holds; returns its index. */
    private int add(String title, String location, AudioItem.Source source) {
        List<AudioItem> items = Audio599135_PlaylistManager.getCurrentPlaylist().items;
        // The description is the title plus " text", which the tests expect back in the dialog.
        items.add(new AudioItem(title, title + " text", location, source));
        return items.size() - 1;
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Picks "track info" in the track's context menu and runs what follows. */
    private void askInfo(int index) {
        RoboMenuItem choice = new RoboMenuItem(index);
        // Group 6 is the info choice and the item id is the track index.
        choice.setGroupId(6);
        assertTrue(controller.get().onContextItemSelected(choice));
        host.run();
    }

    private static List<Dialog> showing() {
        List<Dialog> up = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Closed dialogs and repeated entries from getShownDialogs are skipped.
            if (d.isShowing() && !up.contains(d)) {
                up.add(d);
            }
        }
        return up;
    }

    /** The one dialog up: the info dialog, the progress dialog gone. */
    private static Dialog infoDialog() {
        List<Dialog> up = showing();
        assertEquals(1, up.size());
        // The class must be exactly AlertDialog, so a progress dialog, which subclasses it, fails
        // this check.
        assertEquals(AlertDialog.class, up.get(0).getClass());
        return up.get(0);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden text view reads as "", so an absent section compares as empty.
        return view.isShown() ? view.getText().toString() : "";
    }

    @Test
    public void assetTrackShowsTitleAndDescription() {
        askInfo(0);
        Dialog dialog = infoDialog();
        assertEquals("First Track", text(dialog, R.id.title_text));
        assertEquals("A short low tone.", text(dialog, R.id.description_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsServerStatusAndSongTitle() {
        askInfo(add("Radio", stream(), AudioItem.Source.LIVE));
        Dialog dialog = infoDialog();
        String sep = System.lineSeparator();
        // The title is followed by a blank line and the server's song title.
        assertEquals("Radio" + sep + sep + "Some Song", text(dialog, R.id.title_text));
        assertEquals(String.join(sep, "Stream is online", "Current listeners: 3 of 100", "Peak listeners: 10",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        assertEquals("Radio text", text(dialog, R.id.description_text));
        assertEquals(1, queries.get());
    }

    @Test
    public void failedStreamGivesBasicInfoAndIsNotQueriedAgain() {
        // A page without the fields counts as a failure. Asking twice still shows only basic info
        // and queries once, because the failed URL is not asked again.
        page = "<html><body>Not here</body></html>";
        int index = add("Radio", stream(), AudioItem.Source.LIVE);

        for (int time = 0; time < 2; time++) {
            askInfo(index);
            Dialog dialog = infoDialog();
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertEquals("", text(dialog, R.id.shoutcast_text));
            assertEquals("Radio text", text(dialog, R.id.description_text));
            assertEquals(1, queries.get());
            dialog.cancel();
            host.run();
        }

        // After the server stops, the new URL is refused and is stored as lastFailedUrl.
        server.stop(0); // connection refused is remembered as well
        String refused = stream() + "/gone";
        askInfo(add("Gone", refused, AudioItem.Source.LIVE));
        assertEquals("Gone", text(infoDialog(), R.id.title_text));
        assertEquals(refused, controller.get().lastFailedUrl);
    }

    @Test
    public void cancellingProgressDialogStopsTheTask() {
        List<Runnable> pending = new ArrayList<>();
        // The task's work is collected instead of run, so the progress dialog is still up when it
        // is cancelled. Running the collected work afterwards leaves the task cancelled and no
        // dialog showing.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        askInfo(0);
        MetadataTask<?, ?> task = controller.get().metadataTask;
        List<Dialog> up = showing();
        assertEquals(1, up.size());
        up.get(0).cancel();
        host.run();
        pending.forEach(Runnable::run);
        host.run();
        assertTrue(task.isCancelled());
        assertTrue(showing().isEmpty());
    }

    @Test
    public void assetThatCannotBeOpenedGivesErrorToast() {
        askInfo(add("Missing", "missing.wav", AudioItem.Source.ASSET));
        assertEquals("There was an error getting the track info.", ShadowToast.getTextOfLatestToast());
        assertTrue(showing().isEmpty());
    }

    @Test
    public void infoDialogComesBackAfterRotation() {
        List<Runnable> pending = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        askInfo(0);
        // The work held for the first query is never run; from here work runs inline, so the
        // dialog after recreate comes from work done after the switch.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        host.run();
        assertEquals("First Track", text(infoDialog(), R.id.title_text));
        infoDialog().dismiss();

        askInfo(1);
        Dialog before = infoDialog();
        // A dialog already showing is rebuilt on recreate as a new instance with the same title
        // and description.
        controller.recreate();
        host.run();
        Dialog after = infoDialog();
        assertNotSame(before, after);
        assertEquals("Second Track", text(after, R.id.title_text));
        assertEquals("A short middle tone.", text(after, R.id.description_text));
    }
}
