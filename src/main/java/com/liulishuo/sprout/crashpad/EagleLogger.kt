/*
 * Routes every log call through a swappable Logger that defaults to AndroidLogger, so
 * setLogger(null) silences all output. AndroidLogger writes to logcat under one tag and splits the
 * text at newlines and into chunks of at most 4000 characters.
 */
package com.liulishuo.sprout.crashpad

import android.util.Log

object EagleLogger {
    private var logger: Logger? = AndroidLogger()

    @Synchronized
    fun setLogger(logger: Logger?) {
        this.logger = logger
    }

    fun log(level: Int, message: String, t: Throwable?) {
        logger?.log(level, message, t)
    }

    fun i(message: String) {
        log(Log.INFO, message, null)
    }

    fun d(message: String) {
        log(Log.DEBUG, message, null)
    }

    fun e(message: String, t: Throwable?) {
        log(Log.ERROR, message, t)
    }

    /**
     * Logger
     * simple logger interface
     */
    interface Logger {
        fun log(level: Int, message: String, t: Throwable?)
    }

    class AndroidLogger : Logger {
        override fun log(level: Int, message: String, t: Throwable?) {
            var level = level
            // Levels outside VERBOSE..ERROR fall back to DEBUG, so Log.println always gets a valid
            // priority.
            if (level < Log.VERBOSE || level > Log.ERROR) {
                level = Log.DEBUG
            }

            var fullMsg = message
            t?.let {
                // The stack trace is appended right after the message with no separator.
                fullMsg += Log.getStackTraceString(it)
            }

            /**
             * Android log utils has limitation,
             * log length to 4000
             */
            val length = fullMsg.length
            var i = 0
            while (i < length) {
                var newLine = fullMsg.indexOf('\n', i)
                newLine = if (newLine != -1) newLine else length
                // Each line is written in pieces, so a 9000-character line yields 4000, 4000 and
                // 1000; after that, i++ skips the newline itself.
                do {
                    val end = Math.min(newLine, i + MAX_LOG_LENGTH)
                    val logMsg = fullMsg.substring(i, end)
                    Log.println(level, "SproutLogger", logMsg)
                    i = end
                } while (i < newLine)
                i++
            }
        }

        companion object {
            private const val MAX_LOG_LENGTH = 4000
        }
    }
}
