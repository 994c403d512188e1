package com.velsatix.shaniatwainsongs;

import android.os.Handler;

/**
 * Runs a runnable every delayMillis while running; its owner starts it by posting tick and stops
 * it by removing tick and clearing running.
 */
final class DelayedToggler {
    final Handler handler = new Handler();
    final long delayMillis;
    boolean running;
    final Runnable tick;

    DelayedToggler(final Runnable runnable) {
        this(runnable, 500);
    }

    DelayedToggler(final Runnable runnable, long delayMillis) {
        this.delayMillis = delayMillis;
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) handler.postDelayed(this, DelayedToggler.this.delayMillis);
            }
        };
    }
}
