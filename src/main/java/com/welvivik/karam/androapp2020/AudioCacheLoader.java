/*
 * Loads a saved audio cache map on the IntentService worker thread, one intent at a time, and
 * reports the outcome with a local broadcast. A reply always goes out, whose action is LOADED,
 * FILE_NOT_FOUND or ERROR. It echoes the file name and the MERGE_AND_DELETE flag so the receiver
 * can match it to its request.
 */
package com.welvivik.karam.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map and registers the map under that
 * name.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.welvivik.karam.androapp2020.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.welvivik.karam.androapp2020.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.welvivik.karam.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.welvivik.karam.androapp2020.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is the default. It covers a missing or empty file name and any read failure other
        // than a missing file, such as a wrong header or an unknown state.
        String action = BROADCAST_ERROR;

        if ((fileName != null) && !fileName.isEmpty()) {
            try {
                AudioCacheService.registerMap(fileName, AudioCacheMap.load(this, fileName));
                action = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The flag is passed through unread here; absent means false.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
