package com.liulishuo.havok.llsnet;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers for {@link HavokLLSNetwork}: the thread factory of its binding pool.
 */
final class Utils {

    private Utils() {
    }

    /**
     * Names the binding threads "havok-network-N" and makes them daemons, so a pending bind never
     * keeps the process alive.
     */
    static final class NetworkThreadFactory implements ThreadFactory {

        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, "havok-network-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
