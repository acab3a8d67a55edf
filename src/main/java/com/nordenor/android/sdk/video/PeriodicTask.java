/*
 * Runs onTick on the given handler's thread every interval milliseconds until stopped. start posts
 * the task once, and each run reposts itself with the current interval.
 */
package com.nordenor.android.sdk.video;

import android.os.Handler;
import android.support.annotation.NonNull;

public abstract class PeriodicTask implements Runnable {
    protected volatile long interval;
    private volatile boolean running;
    @NonNull
    protected final Handler handler;

    public PeriodicTask(@NonNull Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // stop() clears the flag and drops the queued post, so a start right after it runs one loop.
        if (running) {
            onTick();
            handler.postDelayed(this, interval);
        }
    }

    public void start(long intervalMillis) {
        if (intervalMillis <= 0) {
            return;
        }

        interval = intervalMillis;

        // A start while already running only changes interval, which takes effect at the next
        // repost. A zero or negative interval is ignored.
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    public abstract void onTick();
}
