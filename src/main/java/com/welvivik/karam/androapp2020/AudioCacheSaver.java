/*
 * Persists an in-memory cache map on the IntentService worker thread while running in the
 * foreground with a notification. It looks the map up by file name and writes it with
 * AudioCacheMap.save. It always answers with a local broadcast of SAVED or ERROR that carries the
 * file name. foregroundNotification is shared with AudioCacheUpdater.
 */
package com.welvivik.karam.androapp2020;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name. It is
 * started as a foreground service, so it goes foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.welvivik.karam.androapp2020.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.welvivik.karam.androapp2020.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What the cache's helper services show while they work in the foreground. */
    static Notification foregroundNotification(Context context) {
        // Built for the "audio_cache" channel id, titled with the channel's display string and
        // given a stock download-done icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Saver and updater use different notification ids, so each has its own foreground
        // notification. stopForeground(true) in onDestroy removes this one.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // When no map is registered under the name, nothing is written and ERROR is sent.
        String action = BROADCAST_ERROR;

        if (map != null) {
            try {
                map.save(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // A write failure is only logged; the reply stays ERROR.
                e.printStackTrace();
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
