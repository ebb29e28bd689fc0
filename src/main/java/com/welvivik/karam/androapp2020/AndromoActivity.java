/*
 * Base activity that sets up its window in a fixed order and routes Up navigation. onCreate first
 * lets the subclass install its content view, then shows or hides the action bar, enabling the Up
 * arrow when isParentReachable says so. Selecting that arrow finishes the screen instead of
 * starting a parent. Subclasses answer every window, parent and analytics question through the
 * abstract methods, and keep retained state through onRetainCustomNonConfigurationInstance.
 */
package com.welvivik.karam.androapp2020;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: the subclass gives its content view and says whether the action bar
 * shows and whether it leads Up to a parent screen.
 */
public abstract class AndromoActivity extends Activity {

    static class SharedUtils {
        /**
         * A parent is reachable from a detail screen, or when the app lists an activity other than
         * this one among the activity's parents.
         */
        boolean isParentReachable(Activity activity, String style) {
            // Screens not built on this class never count as having a reachable parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            AndromoActivity screen = (AndromoActivity) activity;

            if (screen.isDetailActivity()) {
                return true;
            }

            String own = activity.getClass().getName();

            // Returns at the first listed parent whose full name differs from this class. A list
            // naming only this activity, or an empty list, yields false. Example: own class
            // "pkg.Main" with list ["Main"] compares equal, so false.
            for (String name : screen.getParentClassNamesArray()) {
                if (!own.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so the subclass's view is in place first. A theme
        // without an action bar gives null, and the whole bar setup is skipped.
        setContentView();
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow is shown exactly when onOptionsItemSelected will act on it, since both
                // ask isParentReachable.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Lets the platform add its part of the menu; returns whether the menu shows. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The superclass's answer is discarded; the caller's show flag alone decides.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the Up arrow. The screen finishes back to whatever lies below it in the task.
        // Any other item, or Home with no reachable parent, goes to the platform.
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses retain state only through the custom hook; what the platform keeps
        // is whatever that returns, null by default.
        return onRetainCustomNonConfigurationInstance();
    }

    /** What a subclass keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract void onToolbarSwatchReady(int swatch, int clrIcon);
}
