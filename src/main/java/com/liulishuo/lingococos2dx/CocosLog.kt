package com.liulishuo.lingococos2dx

import android.util.Log

/**
 * The game bridge's log: one place through which every part of this library writes to logcat.
 */
object CocosLog {
    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String, throwable: Throwable?) {
        Log.e(tag, msg, throwable)
    }
}
