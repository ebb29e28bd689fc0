/*
 * Drives the player screen as a user would and checks that AudioService's state and the screen's
 * views agree. Each test starts from a fresh Host and a launched activity. The helpers perform a
 * tap, click or menu choice and then call host.run, so service starts and posted updates finish
 * before anything is asserted. Time moves only by idling the main looper; because every track
 * lasts 2000 ms, waiting 2100 ms makes the current track complete. relaunch tears the screen down
 * and builds a new Host, which checks what settings survive a fresh start.
 */
package com.welvivik.karam.androapp2020;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.welvivik.karam.androapp2020.AudioService.PlaybackState.Paused;
import static com.welvivik.karam.androapp2020.AudioService.PlaybackState.Playing;
import static com.welvivik.karam.androapp2020.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-9, 14 and 16 through the player screen, and AudioService's track end and errors. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private ActivityController<Audio599135> controller;
    private Audio599135 activity;

    @Before
    public void setUp() {
        launch();
    }

    private void launch() {
        host = new Host();
        controller = host.launch();
        activity = controller.get();
    }

    /** Stops the screen and starts it anew, with a new player service, as a new start would. */
    private void relaunch() {
        // The lifecycle steps must come in this order. Running afterwards finishes the work the
        // teardown started before the new Host and service replace the old ones.
        controller.pause().stop().destroy();
        host.run();
        launch();
    }

    private View row(int index) {
        // The recycler's first child holds the laid-out rows, so index counts the rows from the
        // top of that group.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private void tap(int index) {
        row(index).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // The item comes from the shadow's options menu, which exists only after setup has created
        // the menu. Calling onOptionsItemSelected directly gives the same handling as a user
        // choice.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        host.run();
    }

    private boolean checked(int id) {
        // Reads the check state that the screen set on the menu item, which is how stored modes
        // show after a restart.
        return shadowOf(activity).getOptionsMenu().findItem(id).isChecked();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void idle(int millis) {
        // idleFor advances the clock and runs every task due by then, such as the periodic updates
        // to the seek bar and time; run then services any starts those tasks requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /** Lets the playing track's 2000 ms run out, so the player completes. */
    private void trackEnds() {
        // 2100 ms passes the track's 2000 ms length by 100 ms, so the completion has fired.
        idle(2100);
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each share is read exactly
        // once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertPlays(String title) {
        // Checks the service and the title view together, because they can disagree if an update
        // was not delivered.
        assertEquals(Playing, host.player.getPlaybackState());
        assertEquals(title, host.player.getTitle());
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void tappingRowPlaysIt() {
        // Before anything is chosen, the title shows a placeholder.
        assertEquals("No track", text(R.id.track_title));
        tap(1);

        assertPlays("Second Track");
        // The 2000 ms track shows as 0:02, while the seek bar counts milliseconds, so its maximum
        // is 2000.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        // After 1500 ms the time reads 0:01, because the display drops partial seconds.
        idle(1500);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void playPauseButtonsAndStopMenu() {
        click(R.id.play); // nothing selected: the first track
        assertPlays("First Track");

        // Pausing after 1000 ms lets the resume below prove that playback continues from at least
        // that point instead of restarting.
        idle(1000);
        click(R.id.pause);
        assertEquals(Paused, host.player.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        click(R.id.play); // resumes where it paused
        assertPlays("First Track");
        assertTrue(host.player.getPosition() >= 1000);
        assertTrue(shown(R.id.pause));

        menu(R.id.stop);
        assertEquals(Stopped, host.player.getPlaybackState());
        // Stop empties the title rather than restoring the placeholder.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void prevNextGoThroughServiceElseMoveSelection() {
        tap(1);
        click(R.id.next);
        assertPlays("Third Track");
        click(R.id.prev);
        assertPlays("Second Track");
        assertTrue(row(1).isActivated());

        // The service plays another list: the buttons only move this list's selection.
        menu(R.id.stop);
        // The service gets a one-track list of its own, so the screen's list is no longer the one
        // playing and prev/next cannot go through the service.
        Playlist.Builder other = new Playlist.Builder("other", "Other");
        other.addTracks(new String[] { "track3.wav" }, null, null, null);
        host.player.setPlaylist(other.build());
        click(R.id.next);
        assertTrue(row(2).isActivated());
        click(R.id.prev);
        assertTrue(row(1).isActivated());
        assertEquals(Stopped, host.player.getPlaybackState());
    }

    @Test
    public void draggingSeekBarSeeks() {
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The touch lands 75% of the way across the bar's track, between its paddings: 0.75 × 2000
        // ms gives the position of 1500 asserted below.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();

        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            // All three events share one timestamp and one point, so the bar sees a
            // tap-and-release at that spot.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }

        host.run();
        assertEquals(1500, host.player.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        // A change made in code arrives with fromUser false, which the screen ignores.
        bar.setProgress(100); // not from the user: no seek
        host.run();
        assertEquals(1500, host.player.getPosition());
    }

    @Test
    public void shuffleIndicatorAndMenuKeptAcrossStarts() {
        ImageView indicator = activity.findViewById(R.id.indicator_shuffle);
        // This is the filter shown while shuffle is off; the on state must differ from it, and the
        // off state must return to it.
        ColorFilter off = indicator.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        // The shuffle order holds one entry for each of the three tracks.
        assertEquals(3, host.player.getPlaylist().shuffleOrder.size());
        assertNotEquals(off, indicator.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());
        assertEquals(off, indicator.getColorFilter());

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());

        // The new Host brings a new AudioService, so the mode can only come back from what the
        // earlier start stored.
        relaunch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertFalse(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void repeatIndicatorCyclesAndMenuKeptAcrossStarts() {
        // Each click moves one step through the cycle off → one track → all tracks → off; the
        // arrays list the toast and mode expected after clicks 1 to 3.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF };

        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.player.getRepeatMode());
        }

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());

        relaunch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_all));
        assertFalse(checked(R.id.repeat_mode_off));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        tap(0);
        // With repeat off, the end of a track that is not last moves on to the next row, which
        // also becomes the selected one.
        trackEnds(); // off: the next track
        assertPlays("Second Track");
        assertTrue(row(1).isActivated());

        tap(2);
        trackEnds(); // off, last track: stops
        assertEquals(Stopped, host.player.getPlaybackState());
        assertTrue(shown(R.id.play));

        menu(R.id.repeat_mode_single);
        tap(1);
        trackEnds(); // one: the same track again, from its start
        assertPlays("Second Track");
        // A position under 500 ms shows the track restarted rather than continued.
        assertTrue(host.player.getPosition() < 500);

        menu(R.id.repeat_mode_all);
        tap(2);
        trackEnds(); // all, last track: the first
        assertPlays("First Track");
    }

    @Test
    public void nextAndTrackEndFollowShuffleOrder() {
        menu(R.id.shuffle_mode_on);
        // order lists track indices in shuffle order. Tapping order.get(0) starts at the first
        // shuffle position, so next and the end of a track must follow order.get(1) and
        // order.get(2).
        List<Integer> order = host.player.getPlaylist().shuffleOrder;
        String[] titles = { "First Track", "Second Track", "Third Track" };

        tap(order.get(0));
        trackEnds();
        assertPlays(titles[order.get(1)]);
        click(R.id.next);
        assertPlays(titles[order.get(2)]);
        click(R.id.prev);
        assertPlays(titles[order.get(1)]);

        // Next from the second shuffle position reaches the last one, so its end with repeat off
        // stops playback.
        click(R.id.next);
        trackEnds(); // the last in shuffle order, repeat off: stops
        assertEquals(Stopped, host.player.getPlaybackState());
    }

    @Test
    public void playerErrorShowsAsTitle() {
        // A null MediaInfo makes the shadow player fail to open the source, so the error shows at
        // once as the title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null); // a source the player cannot open
        tap(0);
        assertEquals(Stopped, host.player.getPlaybackState());
        assertEquals("Unable to play First Track", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // The error is scheduled 500 ms into playback; waiting 600 ms passes that point, while the
        // track would run to 2000 ms.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing); // fails while it plays
        tap(1);
        assertPlays("Second Track");
        idle(600);
        assertEquals(Stopped, host.player.getPlaybackState());
        assertEquals("Unable to play Second Track", text(R.id.track_title));
    }

    @Test
    public void shareFromOptionsMenu() {
        // With no track chosen, the share text falls back to a fixed name.
        menu(R.id.share);
        assertEquals("Listening to Audio", shared());

        tap(1);
        menu(R.id.share);
        assertEquals("Listening to Second Track", shared());
    }

    @Test
    public void shareFromTrackContextMenu() {
        row(2).performLongClick();
        // The long click opens the track's context menu as an AlertDialog list.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int share = 0;

        // The item is found by its label, so the test does not depend on the item's position in
        // the menu.
        while (!"Share".equals(items.getAdapter().getItem(share).toString())) {
            share++;
        }

        // Position and id are both the found index, as the list's click handler receives them.
        items.performItemClick(null, share, share);
        host.run();
        assertEquals("Listening to Third Track", shared());
    }

    @Test
    public void gotoCurrentTrackToast() {
        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsStatusText() {
        tap(1);
        click(R.id.pause);
        // recreate rebuilds the screen as a rotation does, so the field must be pointed at the new
        // instance.
        controller.recreate();
        host.run();
        activity = controller.get();

        // The title of the paused track and the play button must survive recreation without a new
        // track being played.
        assertEquals("Second Track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertTrue(row(1).isActivated());
    }
}
