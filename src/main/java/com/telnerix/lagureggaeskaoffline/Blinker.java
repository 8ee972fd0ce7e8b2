package com.telnerix.lagureggaeskaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). The screens use it
 * to blink the elapsed time while a track is paused.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposts itself after each tick, so ticks come half a second apart until stop()
            // removes the pending post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts blinking; a second start() while running does not add a second loop. */
    public void start() {
        // Dropping a pending post first keeps a single loop; the first tick comes half a second
        // after start().
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
