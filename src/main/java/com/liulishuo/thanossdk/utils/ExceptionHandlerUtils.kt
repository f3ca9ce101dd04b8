/*
 * Handles caught exceptions: ignores null, rethrows once setThrowOnException(true) was called, and
 * otherwise only logs the message.
 */
package com.liulishuo.thanossdk.utils

object ExceptionHandlerUtils {
    private var throwOnException: Boolean? = false

    fun setThrowOnException(value:Boolean) {
        throwOnException = value
    }

    fun handleException(tag: String?, e: Exception?) {
        if (e == null) {
            return
        }

        if (throwOnException == true) {
            throw e
        }

        ThanosSelfLog.e(tag) { e.message }
    }
}
