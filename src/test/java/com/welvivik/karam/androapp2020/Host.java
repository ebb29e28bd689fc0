/*
 * Stands in for the Android system in Robolectric tests: it builds one AudioService and one
 * AudioCacheService, and it registers their binders so the screen's bindService calls reach those
 * same objects. It also drains the queue of started service intents by calling each service
 * itself. Build it before launching the screen, because the constructor resets the shared current
 * playlist and sets up the shadow behaviour the services depend on. After every action, call run
 * so that posted work and requested starts finish in order.
 */
package com.welvivik.karam.androapp2020;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part in tests: makes the player and cache services, connects the screen's
 * binds to them, and runs each started service intent the way the system would.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    Host() {
        // Clears the static current playlist, so a list left by an earlier test in the same JVM is
        // not reused.
        Audio599135_PlaylistManager.setCurrentPlaylist(null);
        // AsyncTask work runs on the calling thread, so its results are in place as soon as the
        // looper goes idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source opens as a 2000 ms track, the length that tests wait out to reach the end
        // of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A bind by component name gets the player's own binder, so the screen and the test see
        // one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Starts the screen from the launcher intent and runs what its start asks for. */
    ActivityController<Audio599135> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio599135> controller = Robolectric.buildActivity(Audio599135.class, launch).setup();
        run();
        return controller;
    }

    /** Delivers what is posted and runs every started service intent, until nothing is left. */
    void run() {
        // Idling first lets posted work request its service starts before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Idling after each dispatch matters because a service may post work that starts further
        // services; the loop ends only when none are queued.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
            dispatch(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void dispatch(Intent intent) {
        if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
            return; // Robolectric lists the screen's bind among started services: the system starts nothing
        }

        // Every started intent here must name its component explicitly.
        String name = intent.getComponent().getClassName();

        try {
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other service is taken to be an IntentService subclass; asSubclass throws
                // ClassCastException otherwise, and a fresh instance is built for each intent.
                Class<?> type = Class.forName(name);
                Object service = Robolectric.buildIntentService(type.asSubclass(android.app.IntentService.class), intent)
                        .create().get();
                String action = intent.getAction();

                // Cancel actions go through onStartCommand, where the service reacts at once.
                // Other actions reach onHandleIntent directly on this thread, so no worker thread
                // is used.
                if ((action != null) && action.endsWith(".action.CANCEL")) {
                    ((android.app.Service) service).onStartCommand(intent, 0, 1);
                } else {
                    // getDeclaredMethod searches only this class, so onHandleIntent must be
                    // declared in the service class itself.
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures surface as test failures.
            throw new AssertionError(e);
        }
    }
}
