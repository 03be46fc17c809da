/*
 * Repeats an action every 500 ms on the handler's thread while running is true, using a Runnable
 * that posts itself again after each run.
 */
package com.torlelor.Junglesounds;

import android.os.Handler;

/**
 * Runs an action every `intervalMillis` on the main thread while `running`; whoever starts it posts
 * `task` and sets `running`, and `stop` ends it.
 */
final class BlinkHandler {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable task;

    BlinkHandler(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checked before each run, so clearing running ends the loop at the next tick even
                // if a callback is still queued.
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
