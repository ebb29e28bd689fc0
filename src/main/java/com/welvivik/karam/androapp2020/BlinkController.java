/*
 * Repeats a callback on the main thread every 500 ms. task runs the given runnable and then
 * reposts itself, but only while running is true, so clearing running ends the chain at its next
 * turn.
 */
package com.welvivik.karam.androapp2020;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable again and again, every interval, for as long as running stays set.
 */
final class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    volatile boolean running;
    final Runnable task;

    BlinkController(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
