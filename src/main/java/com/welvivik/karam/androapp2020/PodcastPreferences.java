/*
 * Reads the "playerType" default shared preference and turns it into a PlayerType constant.
 */
package com.welvivik.karam.androapp2020;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type kept in the app's default preferences, STREAM when none is kept. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playerType", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name is not a PlayerType
        // constant, so an unexpected stored value fails here rather than falling back to STREAM.
        return PlayerType.valueOf(name);
    }
}
