package com.mivorio.dev137436.app223581;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread again and again, {@link #delay} ms apart, while
 * {@link #running} is true. The caller starts it by posting {@link #task} on {@link #handler} and
 * stops it by removing that callback and clearing {@link #running}.
 */
public class DelayedRunner {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Milliseconds between two runs. */
    public final long delay = 500L;
    public boolean running;
    /** Runs the runnable and posts itself again; does nothing once running is cleared. */
    public final Runnable task;

    public DelayedRunner(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
