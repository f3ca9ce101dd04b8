/*
 * Counts in-flight API calls in one shared atomic counter; callers pair increase with decrease,
 * and idleCallback runs whenever the count falls back to zero.
 */
package com.liulishuo.thanossdk

import com.liulishuo.thanossdk.utils.ThanosSelfLog
import java.util.concurrent.atomic.AtomicInteger

internal object ApiCallCounter {

    private const val TAG = "ApiCallCounter"

    private val counter = AtomicInteger(0)

    var idleCallback: Runnable? = null

    fun increase() {
        val value = counter.incrementAndGet()
        ThanosSelfLog.d(TAG) { "increase, count = $value" }
    }

    fun decrease() {
        val value = counter.decrementAndGet()
        ThanosSelfLog.d(TAG) { "decrease, count = $value" }
        // Runs on the caller's thread, and only when a decrement lands exactly on zero, not on any
        // other value.
        if (value == 0) {
            idleCallback?.run()
        }
    }

    fun isIdle(): Boolean {
        return counter.get() == 0
    }

}
