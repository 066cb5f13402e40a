package com.dev.app.majd.alkasim;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms between start() and stop(). */
final class BlinkTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Does nothing when already running. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
