package com.liulishuo.lingodns.util

import android.util.Log

/**
 * Where LingoDns logs: to [logger] when one is set (such as [ThanosLogger]), else nowhere.
 * Levels are those of [android.util.Log].
 */
object LingoDnsLogger {

    interface Logger {
        fun log(level: Int, message: String?, t: Throwable?)
    }

    @Volatile
    var logger: Logger? = null

    fun d(message: String) = logger?.log(Log.DEBUG, message, null)

    fun e(message: String, t: Throwable?) = logger?.log(Log.ERROR, message, t)
}
