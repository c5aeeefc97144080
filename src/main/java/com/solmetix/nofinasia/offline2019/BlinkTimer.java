/*
 * Ticks repeatedly through a self-reposting Runnable on the main looper.
 */
package com.solmetix.nofinasia.offline2019;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start() until stop(). */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable onTick) {
        // The tick reposts itself after running the task, so ticks continue until stop removes it.
        tick = new Runnable() {
            @Override
            public void run() {
                onTick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // A second start would begin another chain and tick twice per interval.
        if (running)
            return;
        running = true;
        // The first tick comes after half a second, not immediately.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
