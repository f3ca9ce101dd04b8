package com.liulishuo.lingodns.util

import android.util.Log

import com.liulishuo.thanossdk.api.thanosApi

object ThanosLogger : LingoDnsLogger.Logger {
    var tag: String = "LingoDns"
        private set

    override fun log(level: Int, message: String?, t: Throwable?) {
        // Levels other than VERBOSE through ERROR, such as ASSERT, are dropped; t is reported only
        // at ERROR.
        when (level) {
            Log.VERBOSE -> thanosApi().verbose(tag, message)
            Log.DEBUG -> thanosApi().debug(tag, message)
            Log.INFO -> thanosApi().info(tag, message)
            Log.WARN -> thanosApi().warn(tag, message)
            Log.ERROR -> thanosApi().error(tag, "msg: $message, e: $t")
        }
    }
}
