/*
 * Launches the screen in its Host and checks its first state. The action bar reads "Audio", and
 * there is one row per resource track title, in order. The control bar shows "No track" and 0:00
 * times, play is visible, pause is gone and the seek bar is disabled. Prev, next and the shuffle
 * and repeat indicators are visible. The title and each row's text are also printed.
 */
package com.welvivik.karam.androapp2020;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Starts the app in its host and prints what its screen shows (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Job 1: the screen opens from the launcher with its title, track list and control bar. */
    @Test
    public void opensFromTheLauncher() {
        Audio599135 screen = new Host().launch().get();
        String[] titles = screen.getResources().getStringArray(R.array.Audio599135_track_titles);
        // The rows are children of the recycler's first child, not of the recycler itself.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);

        System.out.println(screen.getActionBar().getTitle());
        assertEquals("Audio", screen.getActionBar().getTitle().toString());
        // The row count must equal the title count, so every track has a laid-out row.
        assertEquals(titles.length, rows.getChildCount());

        for (int i = 0; i < titles.length; i++) {
            // Each row's title is read from its android.R.id.text1 view.
            CharSequence shown = ((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText();
            System.out.println("  " + shown);
            assertEquals(titles[i], shown.toString());
        }

        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());

        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }
}
