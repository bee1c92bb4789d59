/*
 * Repeats a caller's Runnable on the main thread every 500 ms: tick runs the step and then reposts
 * itself. start schedules the first tick one interval later, and stop removes the pending tick.
 */
package com.mivorio.dev546104.app989479;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step on the main thread every half second, from start() until stop(). */
public class BlinkController {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    /**
     * Only start reads it, so repeated starts never begin a second chain of ticks.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // Each tick schedules the next one after its step returns, so the interval counts from
            // the end of the step.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    /** Starts the ticks; while they run, a second start changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending tick ends the chain; stop before start changes nothing.
        handler.removeCallbacks(tick);
    }
}
