package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * Stand-in for the support library's MenuItemCompat, under the short names the app calls:
 * b(item) shows a progress spinner in place of the item, a(item) takes it away.
 */
public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static MenuItem b(MenuItem item) {
        ProgressBar spinner = new ProgressBar(ActivityThread.currentApplication());
        spinner.setIndeterminate(true);
        return item.setActionView(spinner);
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
