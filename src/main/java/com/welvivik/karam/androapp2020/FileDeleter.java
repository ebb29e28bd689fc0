/*
 * Deletes the given paths on a background thread, then hands one overall result to the callback on
 * the main thread.
 */
package com.welvivik.karam.androapp2020;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports on the main thread. */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onComplete(boolean ok);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;

        for (String path : paths) {
            File file = new File(path);
            // A path with no file counts as deleted, and a single failed delete makes the whole
            // result false.
            ok &= !file.exists() || file.delete();
        }

        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onComplete(ok);
    }
}
