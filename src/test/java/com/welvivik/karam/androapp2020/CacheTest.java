/*
 * Drives AudioCacheService and its helper services under Robolectric against a loopback HTTP
 * server. Started services are not run automatically: run() and step() take the next started
 * intent from the application's shadow and pass it to host.dispatch. This lets each test decide
 * when every service step happens, and hold one intent back to run it later. The receiver
 * registered in setUp collects cache broadcasts in heard and the notification's progress in
 * progress. The tests then check files on disk, entries in the cache map, the broadcasts, and
 * whether the cache service left the foreground.
 */
package com.welvivik.karam.androapp2020;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache (issue 7): AudioCacheService's intents, its helper services and the screen's use of them. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String ACS = "com.welvivik.karam.androapp2020.AudioCache.";
    /**
     * Filled from Random(7) in setUp, so every test and every run serves the same 150,000 bytes.
     */
    static final byte[] AUDIO = new byte[150_000];
    /**
     * Filled only by the setUp receiver, in the order the broadcasts arrive.
     */
    final List<Intent> heard = new ArrayList<>();
    /**
     * Every intent run() has dispatched, recorded so that started(name) can match it by action or
     * by component class.
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * Entries look like "75000/150000", read from the download notification each time a progress
     * broadcast arrives.
     */
    final List<String> progress = new ArrayList<>();
    /**
     * Volatile because it is set on the test thread and run on the server's handler thread.
     */
    volatile Runnable midway = () -> { };
    HttpServer server;
    String base;
    Host host;
    NotificationManager notifications;

    /** Serves AUDIO as audio/mpeg (a page for names ending .html) in two halves, running midway between them. */
    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each cache file name the tests use is passed to AudioCacheService.registerMap with null
        // before any test runs.
        for (String name : new String[] {"audio_cache.dat", "Audio599135_cache.dat", "t.dat", "old.dat", "new.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        new Random(7).nextBytes(AUDIO);
        // Port 0 lets the system pick a free loopback port; base is then built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html><body>Not here</body></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // The full length is declared up front, so the client sees a complete Content-Length
            // even while midway holds back the second half.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                midway.run();
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        notifications = host.app.getSystemService(NotificationManager.class);
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every cache broadcast the tests check is listed, plus the downloader's progress action
        // with CATEGORY_DEFAULT.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(ACS + "broadcast." + action);
        }
        // Registered after the cache service's receivers, so a PROGRESS reply comes here once the service has shown it;
        // the notification is taken down after each, so every update must post it again.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                // A progress broadcast that arrives while no notification is showing adds nothing
                // to progress.
                if (!FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
                    heard.add(intent);
                } else if (shown != null) {
                    progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                    notifications.cancel(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Returns the first broadcast with that action, or null, so a missing broadcast fails as a
     * NullPointerException at the caller's getStringExtra.
     */
    Intent heard(String action) {
        for (Intent intent : heard) {
            if (intent.getAction().equals(ACS + "broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    Intent request(String action, String fromUri) {
        return new Intent(ACS + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    }

    Intent next() {
        return shadowOf(host.app).getNextStartedService();
    }

    /** Like host.run(), keeping what was started. */
    void run() {
        // Posted main-thread work is idled first, so requests already queued have started their
        // services before the loop drains them one by one, idling after each.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = next()) != null;) {
            started.add(next);
            host.dispatch(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    boolean started(String name) {
        return started.stream().anyMatch(i -> name.equals(i.getAction()) || name.equals(i.getComponent().getClassName()));
    }

    /**
     * Dispatches exactly one started intent and leaves the rest queued, so a test can change the
     * cache between steps.
     */
    void step() {
        host.dispatch(next());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * true until the cache service calls stopForeground.
     */
    boolean inForeground() {
        return !shadowOf(host.cache).isForegroundStopped();
    }

    /**
     * The item id carries the track index and the group id the command, as onContextItemSelected
     * receives them in these tests.
     */
    static RoboMenuItem menu(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /** Job 19: DOWNLOAD stores the file with a progress notification, DOWNLOADED and the autoplay intent; a cached URL is answered at once. */
    @Test
    public void downloadStoresTheFileAndAnswersCachedUrlsAtOnce() throws IOException {
        String url = base + "song.mp3";
        // A service PendingIntent with action "autoplay"; started("autoplay") shows it was fired,
        // because run() records whatever it starts.
        PendingIntent autoplay = PendingIntent.getService(host.app, 1,
                new Intent("autoplay", null, host.app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(request("DOWNLOAD", url).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        run();
        File file = new File(host.cache.getFilePath(url));
        assertEquals(new File(host.cache.cache.getDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(host.cache.isCached(url));
        assertEquals(R.id.audio_download_notification, shadowOf(host.cache).getLastForegroundNotificationId());
        assertTrue(progress.size() > 1);
        // The last progress entry must equal the whole body, 150000/150000, and more than one
        // entry shows the halves were reported separately.
        assertEquals(AUDIO.length + "/" + AUDIO.length, progress.get(progress.size() - 1));
        assertEquals(file.getPath(), heard("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(started("autoplay"));
        assertFalse(inForeground());

        started.clear();
        // The same URL again must be answered from the cache: no FileDownloader is started and no
        // notification is left showing.
        host.app.startService(request("DOWNLOAD", url));
        run();
        assertEquals(url, heard("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(started(FileDownloader.class.getName()));
        assertFalse(inForeground());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    /** Job 20: a CANCEL with a later timestamp stops a download whose body is on its way. */
    @Test
    public void cancelStopsARunningDownload() {
        String url = base + "long.mp3";
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Fires while the server waits between the two halves of the body. It hands a CANCEL for
        // this URL, timed after the request, to a separately built FileDownloader instance with
        // start id 2.
        midway = () -> downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()), 0, 2);
        host.app.startService(request("DOWNLOAD", url));
        run();
        String path = host.cache.getFilePath(url);
        assertFalse(new File(path).exists());
        // A cancelled download must leave neither the finished file nor its .part file.
        assertFalse(new File(path + ".part").exists());
        assertEquals(CacheItem.State.CANCELLED, host.cache.cache.getState(url));
        assertFalse(inForeground());
    }

    /** Job 19, error path: an HTML answer is refused and ends in ERROR. */
    @Test
    public void htmlAnswerEndsInError() {
        // The server answers names ending in .html with a text/html page, which the download
        // refuses, naming that content type in the error message.
        String url = base + "page.html";
        host.app.startService(request("DOWNLOAD", url));
        run();
        assertEquals(CacheItem.State.ERROR, host.cache.cache.getState(url));
        assertTrue(heard("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(host.cache.getFilePath(url)).exists());
        assertFalse(host.cache.isCached(url));
        assertFalse(inForeground());
    }

    /** Job 21: DELETE removes a cached file. */
    @Test
    public void deleteRemovesTheFile() throws IOException {
        String url = base + "old.mp3";
        // A file is placed where the cache would put it and registered as downloaded, so DELETE
        // has something real to remove.
        File file = new File(host.cache.cache.createFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        host.cache.cache.setFilePath(url, file.getPath());
        host.cache.setDownloaded(url, true);
        host.app.startService(request("DELETE", url));
        run();
        assertFalse(file.exists());
        assertFalse(host.cache.isCached(url));
        assertEquals(url, heard("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    /** Jobs 22 and 23: SAVE_CACHE (also only if changed) then LOAD_CACHE gives back the same map. */
    @Test
    public void savedMapLoadsBack() throws InterruptedException {
        String url = base + "kept.mp3";
        // Switching to t.dat first makes SAVE_CACHE and LOAD_CACHE both work on that file name.
        host.cache.setCurrentFile("t.dat", false);
        run();
        host.cache.cache.setFilePath(url, "kept.mp3");
        host.cache.setDownloaded(url, true);
        host.cache.setProgress(url, 1234);
        host.cache.setStatus(url, CacheItem.State.PAUSED);
        host.app.startService(request("SAVE_CACHE", null));
        run();
        assertEquals("t.dat", heard("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        started.clear();
        // Nothing has changed since the save, so the only-if-changed request must not start
        // AudioCacheSaver.
        host.app.startService(request("SAVE_CACHE", null).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        run();
        assertFalse(started(AudioCacheSaver.class.getName()));
        Thread.sleep(5); // the service compares millisecond times
        host.cache.setStatus(url, CacheItem.State.STOPPED);
        host.app.startService(request("SAVE_CACHE", null).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        run();
        assertTrue(started(AudioCacheSaver.class.getName()));

        AudioCacheMap saved = host.cache.cache;
        host.app.startService(request("LOAD_CACHE", null));
        run();
        assertEquals("t.dat", heard("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // LOAD_CACHE must replace the map and its items with new objects read from the file, not
        // hand back the ones in memory.
        assertNotSame(saved, host.cache.cache);
        CacheItem item = host.cache.getCacheItem(url);
        assertNotSame(saved.getItem(url), item);
        assertTrue(item.persistent);
        assertEquals(1234, item.position);
        assertEquals(CacheItem.State.STOPPED, item.state);
        // The stored path was the relative "kept.mp3", which comes back resolved against the map's
        // directory.
        assertEquals(new File(saved.getDirectory(), "kept.mp3").getPath(), host.cache.getFilePath(url));
    }

    /** Job 24: a download tagged with a cache file that has been closed is recorded in that file. */
    @Test
    public void updaterRecordsADownloadInAnotherCacheFile() throws IOException {
        String url = base + "other.mp3";
        host.cache.setCurrentFile("old.dat", false);
        run();
        host.app.startService(request("DOWNLOAD", url));
        // Only the DOWNLOAD request is handled, and the FileDownloader intent stays queued while
        // the test closes old.dat and opens new.dat.
        step();
        host.cache.closeCache("old.dat");
        host.cache.setCurrentFile("new.dat", false);
        run();
        assertFalse(host.cache.cache.hasItem(url));
        // Loaded from disk, because the finished download must be written to the closed file it
        // was tagged with, not to new.dat.
        AudioCacheMap old = AudioCacheMap.load(host.app, "old.dat");
        assertTrue(old.isCached(url));
        assertEquals(host.cache.cache.createFilePath(url), old.getFilePath(url));
        assertEquals(url, heard("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(inForeground());
    }

    /** Job 17 (and 23's merge-and-delete): the bind opens audio_cache.dat, folds in the screen's old file and syncs with the disk. */
    @Test
    public void bindOpensTheSharedCacheMergesTheOldOneAndSyncs() throws IOException {
        String kept = base + "a.mp3";
        String old = base + "b.mp3";
        AudioCacheMap shared = new AudioCacheMap(null);
        File file = new File(shared.createFilePath(kept));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        shared.setFilePath(kept, file.getPath());
        shared.setDownloaded(kept, true);
        // An entry marked downloaded whose file is never written; it is what the disk sync must
        // drop.
        shared.setFilePath("track1.wav", "gone.mp3");
        shared.setDownloaded("track1.wav", true);
        shared.save(host.app, "audio_cache.dat");
        AudioCacheMap previous = new AudioCacheMap(null);
        // The old screen file also names kept, as QUEUED, next to old, which only it holds.
        previous.setStatus(kept, CacheItem.State.QUEUED);
        previous.setFilePath(old, "b.mp3");
        previous.setDownloaded(old, true);
        previous.save(host.app, "Audio599135_cache.dat");

        ActivityController<Audio599135> screen = host.launch();
        assertEquals("audio_cache.dat", host.cache.currentFileName);
        assertTrue(host.cache.isCached(kept));
        assertTrue(host.cache.isCached(old));
        // After merging, the old screen file is deleted and recorded as not found.
        assertFalse(host.app.getFileStreamPath("Audio599135_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio599135_cache.dat"));

        // The disk sync is only checked after the stop, restart and resume cycle and host.run();
        // right after launch, entries are merged but not yet checked against disk.
        screen.pause().stop().restart().resume();
        host.run();
        assertFalse(host.cache.isCached("track1.wav"));
        assertTrue(host.cache.isCached(kept));
    }

    /** Job 15: context-menu groups 11 (download and play), 19 (delete), 12 (download) and 13 (cancel) on a stream track. */
    @Test
    public void contextMenuCacheGroups() {
        Audio599135 screen = host.launch().get();
        String url = base + "stream.mp3";
        Playlist playlist = host.player.getPlaylist();
        // Appended to the end of the screen's playlist, so its index is size() - 1.
        playlist.items.add(new AudioItem("Stream", "", url, AudioItem.Source.STREAM));
        int index = playlist.size() - 1;

        screen.onContextItemSelected(menu(11, index));
        run();
        File file = new File(host.cache.getFilePath(url));
        assertTrue(file.exists());
        assertTrue(host.cache.isCached(url));
        assertEquals(url, host.player.getCurrentItem().location);

        screen.onContextItemSelected(menu(19, index));
        run();
        assertFalse(file.exists());
        assertFalse(host.cache.isCached(url));

        screen.onContextItemSelected(menu(12, index));
        // The download intent is held back, so the cancel is handled first; the download
        // dispatched afterwards must still end CANCELLED with no file.
        Intent download = next();
        screen.onContextItemSelected(menu(13, index));
        run();
        host.dispatch(download);
        run();
        assertFalse(file.exists());
        assertEquals(CacheItem.State.CANCELLED, host.cache.cache.getState(url));
    }

    /** Job 15: context-menu groups 14/15 (play), 16 (pause), 18 (restart) and 17 (stop). */
    @Test
    public void contextMenuTransportGroups() {
        Audio599135 screen = host.launch().get();
        // Index 1 is track2.wav and index 2 is track3.wav in the playlist the screen loads.
        screen.onContextItemSelected(menu(14, 1));
        run();
        assertTrue(host.player.isPlaying());
        assertEquals("track2.wav", host.player.getCurrentItem().location);
        // Advances the main looper clock by 700 ms, so the paused position is above 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        screen.onContextItemSelected(menu(16, 1));
        run();
        assertTrue(host.player.isPaused());
        assertTrue(host.player.getPosition() > 0);
        // A saved position of 700 that restart must also reset to 0 in the cache item.
        host.cache.setProgress("track2.wav", 700);
        screen.onContextItemSelected(menu(18, 1));
        run();
        assertEquals(0, host.player.getPosition());
        assertEquals(0, host.cache.getCacheItem("track2.wav").position);
        screen.onContextItemSelected(menu(15, 2));
        run();
        assertEquals("track3.wav", host.player.getCurrentItem().location);
        screen.onContextItemSelected(menu(17, 2));
        run();
        assertEquals(AudioService.PlaybackState.Stopped, host.player.getPlaybackState());
    }

    /** Counting: a repeated request is not counted again, and the foreground ends only when the last download does. */
    @Test
    public void foregroundEndsWithTheLastDownload() {
        host.app.startService(request("DOWNLOAD", base + "one.mp3"));
        host.app.startService(request("DOWNLOAD", base + "one.mp3"));
        host.app.startService(request("DOWNLOAD", base + "two.mp3"));
        // The three steps handle the three DOWNLOAD requests, in order. The repeated one.mp3
        // starts no second downloader, so exactly two downloader intents are queued.
        step();
        step();
        step();
        Intent first = next();
        Intent second = next();
        assertNull(next());
        host.dispatch(first);
        shadowOf(Looper.getMainLooper()).idle();
        // One download is still pending, so the service must stay in the foreground until the
        // second ends.
        assertTrue(inForeground());
        host.dispatch(second);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(inForeground());
    }

    /** Tagging: a failed download tagged with a cache file closed meanwhile still ends, so the URL can be asked for again. */
    @Test
    public void failureTaggedWithAClosedCacheFileEndsTheDownload() {
        // The .html name makes this download fail.
        String url = base + "late.html";
        host.cache.setCurrentFile("old.dat", false);
        run();
        host.app.startService(request("DOWNLOAD", url));
        step();
        host.cache.closeCache("old.dat");
        host.cache.setCurrentFile("new.dat", false);
        run();
        // The failure tagged with the closed old.dat must still end the download and leave the
        // foreground.
        assertFalse(inForeground());
        host.app.startService(request("DOWNLOAD", url));
        step();
        // A new downloader intent for the same URL shows it is no longer treated as in progress.
        assertNotNull(next());
    }
}
