package com.welvivik.karam.androapp2020;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: no ad is ever loaded, so the ad space stays
 * hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void attachTo(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
