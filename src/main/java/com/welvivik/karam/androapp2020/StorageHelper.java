/*
 * Reports whether external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY and every other
 * state count as unavailable.
 */
package com.welvivik.karam.androapp2020;

import android.os.Environment;

final class StorageHelper {
    private StorageHelper() {
    }

    /** External storage is mounted for writing. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
