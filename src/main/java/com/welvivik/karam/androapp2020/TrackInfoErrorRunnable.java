/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.welvivik.karam.androapp2020;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio599135 owner;

    TrackInfoErrorRunnable(Audio599135 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
