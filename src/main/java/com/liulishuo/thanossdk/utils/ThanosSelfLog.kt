package com.liulishuo.thanossdk.utils

import android.util.Log

/**
 * The SDK's own logcat output, kept apart from the records it reports. Messages are built lazily
 * and only while logging is on (init's debug flag).
 */
object ThanosSelfLog {

    const val TAG_DNS = "ThanosDns"

    private const val DEFAULT_TAG = "ThanosSDK"

    @Volatile
    private var enabled = false

    fun setLogEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled(): Boolean = enabled

    fun v(tag: String?, message: String?) {
        if (enabled) Log.v(tag ?: DEFAULT_TAG, message.orEmpty())
    }

    fun d(tag: String? = DEFAULT_TAG, message: () -> String?) {
        if (enabled) Log.d(tag ?: DEFAULT_TAG, message().orEmpty())
    }

    fun i(tag: String? = DEFAULT_TAG, message: () -> String?) {
        if (enabled) Log.i(tag ?: DEFAULT_TAG, message().orEmpty())
    }

    fun w(tag: String? = DEFAULT_TAG, message: () -> String?) {
        if (enabled) Log.w(tag ?: DEFAULT_TAG, message().orEmpty())
    }

    fun e(tag: String? = DEFAULT_TAG, message: () -> String?) {
        if (enabled) Log.e(tag ?: DEFAULT_TAG, message().orEmpty())
    }

    /**
     * Echoes a client log line at its ClientLog level (1 error, 2 debug, 3 info, 4 warning,
     * 5 verbose); other values log as debug.
     */
    fun log(level: Int, tag: String?, message: String?) {
        when (level) {
            1 -> e(tag) { message }
            3 -> i(tag) { message }
            4 -> w(tag) { message }
            5 -> v(tag, message)
            else -> d(tag) { message }
        }
    }
}
