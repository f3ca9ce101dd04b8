package com.liulishuo.coherence.base

import android.util.Log

/**
 * Where the coherence library logs. It logs to logcat until the app hands it a [LogProxy] with [a]
 * (the name the app calls), which then receives every line.
 */
object CoherenceLog {

    interface LogProxy {
        fun i(tag: String, msg: String)
        fun w(tag: String, msg: String)
        fun v(tag: String, msg: String)
        fun e(tag: String, msg: String, tr: Throwable?)
        fun d(tag: String, msg: String)
    }

    private object Logcat : LogProxy {
        override fun i(tag: String, msg: String) {
            Log.i(tag, msg)
        }

        override fun w(tag: String, msg: String) {
            Log.w(tag, msg)
        }

        override fun v(tag: String, msg: String) {
            Log.v(tag, msg)
        }

        override fun e(tag: String, msg: String, tr: Throwable?) {
            Log.e(tag, msg, tr)
        }

        override fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }
    }

    @Volatile
    private var proxy: LogProxy = Logcat

    /** Sends every following line to [proxy]. */
    @JvmStatic
    fun a(proxy: LogProxy) {
        this.proxy = proxy
    }

    @JvmStatic
    fun i(tag: String, msg: String) = proxy.i(tag, msg)

    @JvmStatic
    fun w(tag: String, msg: String) = proxy.w(tag, msg)

    @JvmStatic
    fun v(tag: String, msg: String) = proxy.v(tag, msg)

    @JvmStatic
    fun d(tag: String, msg: String) = proxy.d(tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String, tr: Throwable? = null) = proxy.e(tag, msg, tr)
}
