/*
 * Applies one finished download to a persisted cache map and writes it back, working on the
 * IntentService thread while in the foreground. It prefers the map already registered in memory,
 * else loads the file, else starts an empty map when no file exists yet. Then it stores the path,
 * marks the entry downloaded and sets DOWNLOADED, which also notifies that map's status listener.
 * The reply broadcast hands the request's extras back, including the autoplay flag and
 * PendingIntent.
 */
package com.welvivik.karam.androapp2020;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY stored at PATH) in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the cache service's current one, and saves that file. Started as a foreground
 * service, so it goes foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.welvivik.karam.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_KEY = "com.welvivik.karam.androapp2020.extra.KEY";
    static final String EXTRA_PATH = "com.welvivik.karam.androapp2020.extra.PATH";
    static final String BROADCAST_SAVED = "com.welvivik.karam.androapp2020.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.welvivik.karam.androapp2020.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;

        // A missing file name, key or path skips the update and replies ERROR.
        if ((fileName != null) && !fileName.isEmpty() && (key != null) && (path != null)) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

                if (map == null) {
                    try {
                        // FileNotFoundException is caught here, inside the outer IOException
                        // catch, so a first download creates the file instead of failing. A
                        // corrupt file still ends as ERROR.
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }

                // setStatus comes last, so a status listener reading the item already sees its
                // path and downloaded flag.
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.State.DOWNLOADED);

                // When the map came from memory, the same in-memory map is what gets saved, so
                // later reads see this change too.
                map.save(this, fileName);

                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
        reply.putExtra(EXTRA_KEY, key);
        reply.putExtra(EXTRA_PATH, path);
        reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // Copied onto the reply only when present, so a receiver can test for its absence.
        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

        if (autoplayIntent != null) {
            reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
