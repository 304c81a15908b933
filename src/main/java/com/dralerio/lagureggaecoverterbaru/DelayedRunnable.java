/*
 * Repeats a task on the main looper: start() posts one tick an interval later, each tick runs the
 * task and reposts itself while running is set, and stop() ends the chain.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread, from start() until stop().
 */
public class DelayedRunnable {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public DelayedRunnable(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Guards against a second chain of ticks, which would run the task twice per interval.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
