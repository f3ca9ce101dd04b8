package com.liulishuo.dmp.utils

import android.util.Log

/** The DMP SDK's logcat lines, written only while [enabled] (the init option openLog). */
object LLog {
    @Volatile
    var enabled = false

    fun d(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        if (enabled) Log.e(tag, msg, t)
    }
}
