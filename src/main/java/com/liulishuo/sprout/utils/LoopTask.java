/*
 * Runs a caller-supplied Runnable again and again on a Handler's thread, once per fixed interval,
 * until it is stopped. start posts a tick after one interval, and each tick runs the current
 * Runnable and then posts itself again. stop removes the pending tick. The Runnable can be swapped
 * at any time and takes effect on the next tick.
 */
package com.liulishuo.sprout.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class LoopTask {

    private final Handler handler;
    private final long intervalMillis;
    private Runnable runnable;
    /**
     * Lets setState ignore repeated start or stop calls, and is checked again by each tick.
     */
    private boolean running = false;


    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick that still runs after stop ends the loop here instead of rescheduling itself.
            if (!running) {
                return;
            }

            if (runnable != null) {
                runnable.run();
            }

            handler.postDelayed(this, intervalMillis);
        }
    };

    public LoopTask(long intervalMillis, Handler handler) {
        this.intervalMillis = intervalMillis;
        this.handler = handler;
    }

    public LoopTask(long intervalMillis, Looper looper) {
        this.intervalMillis = intervalMillis;
        this.handler = new Handler(looper);
    }

    public LoopTask(long intervalMillis, TimeUnit timeUnit, Looper looper) {
        // Converts the interval to milliseconds, e.g. 2 with TimeUnit.SECONDS gives 2000.
        this.intervalMillis = timeUnit.toMillis(intervalMillis);
        this.handler = new Handler(looper);
    }

    public void start() {
        setState(true);
    }

    public void stop() {
        setState(false);
    }

    private void setState(boolean state) {
        if (state == running) return;

        if (state) {
            handler.postDelayed(tickRunnable, intervalMillis);
            running = true;
        } else {
            handler.removeCallbacks(tickRunnable);
            running = false;
        }
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

}
