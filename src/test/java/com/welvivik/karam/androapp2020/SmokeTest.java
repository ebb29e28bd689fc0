package com.welvivik.karam.androapp2020;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() throws Exception {
        Host host = new Host();
        ActivityController<Audio599135> c = host.launch();
        Audio599135 a = c.get();
        System.out.println("title=" + a.getTitle() + " status " + Audio599135_PlaylistManager.readStatus(a));
        RecyclerView r = a.findViewById(R.id.recycler);
        ViewGroup rows = (ViewGroup) r.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("row " + ((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
        System.out.println("menu " + shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
        rows.getChildAt(1).performClick();
        host.run();
        System.out.println("player " + host.player.getPlaybackState() + " " + host.player.getTitle());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println("title view " + ((TextView) a.findViewById(R.id.track_title)).getText() + " " + ((TextView) a.findViewById(R.id.time_total)).getText()
            + " pause vis " + a.findViewById(R.id.pause).getVisibility() + " cache " + host.cache.currentFileName);
        c.pause().stop();
        host.run();
        c.restart();
        host.run();
        System.out.println("status " + Audio599135_PlaylistManager.readStatus(a));
    }
}
