/*
 * Process-wide singleton that runs Runnables on a lazily created cached thread pool, falling back
 * to a new Thread per task if the pool could not be created. It also posts Runnables to the main
 * looper.
 */
package com.liulishuo.havok.huawei;

import android.os.Handler;
import android.os.Looper;

import com.liulishuo.havok.HavokLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtil {

    private static final String TAG = "ThreadUtil";

    /**
     * This is the only instance, since the constructor is private.
     */
    public static final ThreadUtil instance = new ThreadUtil();

    private ExecutorService executor;

    private ThreadUtil() {
    }


    public void execute(Runnable what) {
        ExecutorService executorService = getThreadPool();
        if (executorService != null) {
            executorService.execute(what);
        } else {
            Thread thread = new Thread(what);
            thread.start();
        }
    }

    public void runOnMainThread(Runnable what) {
        // A new Handler is built on each call, and the Runnable runs later on the main thread,
        // never inline.
        new Handler(Looper.getMainLooper()).post(what);
    }


    private ExecutorService getThreadPool() {
        if (executor == null) {
            try {
                executor = Executors.newCachedThreadPool();
            } catch (Exception e) {
                HavokLog.error(TAG, "create thread service error:" + e.getMessage(), e);
            }
        }
        return executor;
    }
}
