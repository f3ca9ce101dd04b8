/*
 * Sends log lines from the push code through one replaceable Logger: the static d, w and e
 * methods, plus the debug and error aliases, forward to whichever Logger is current. The default
 * discards everything; installAndroidLogger swaps in one backed by android.util.Log, and setLogger
 * installs any other.
 */
package com.liulishuo.havok;

import android.util.Log;

import androidx.annotation.NonNull;

public class HavokLog {

    public interface Logger {
        void d(String tag, String s);

        void w(String tag, String s);

        void e(String tag, String s, Throwable throwable);
    }

    @NonNull
    private static Logger logger = new Logger() {
        @Override
        public void d(String tag, String s) {

        }

        @Override
        public void w(String tag, String s) {

        }

        @Override
        public void e(String tag, String s, Throwable throwable) {

        }
    };

    public static void d(String tag, String s) {
        logger.d(tag, s);
    }

    public static void w(String tag, String s) {
        logger.w(tag, s);
    }

    public static void e(String tag, String s, Throwable throwable) {
        logger.e(tag, s, throwable);
    }

    /**
     * The same as {@link #d}; the bridges log under this name.
     */
    public static void debug(String tag, String s) {
        d(tag, s);
    }

    /**
     * The same as {@link #e}; the bridges log under this name.
     */
    public static void error(String tag, String s, Throwable throwable) {
        e(tag, s, throwable);
    }

    public static void installAndroidLogger() {
        // Replaces whatever logger was set before, custom ones included; whichever setter ran last
        // wins.
        logger = new Logger() {
            @Override
            public void d(String tag, String s) {
                Log.d(tag, s);
            }

            @Override
            public void w(String tag, String s) {
                Log.w(tag, s);
            }

            @Override
            public void e(String tag, String s, Throwable throwable) {
                Log.e(tag, s, throwable);
            }
        };
    }

    public static void setLogger(@NonNull Logger logger) {
        HavokLog.logger = logger;
    }
}
