/*
 * Forwards each log call to the getApi() method matching its Android level, under tag; only ERROR
 * keeps the throwable, folded into the message, and unlisted levels log nothing.
 */
package com.liulishuo.lingodns.util

import android.util.Log

import com.liulishuo.thanossdk.api.getApi

object ThanosLogger : LingoDnsLogger.Logger {
    var tag: String = "LingoDns"
        private set

    override fun log(level: Int, message: String?, t: Throwable?) {
        when (level) {
            Log.VERBOSE -> getApi().logVerbose(tag, message)
            Log.DEBUG -> getApi().logDebug(tag, message)
            Log.INFO -> getApi().logInfo(tag, message)
            Log.WARN -> getApi().logWarning(tag, message)
            Log.ERROR -> getApi().logError(tag, "msg: $message, e: $t")
        }
    }
}
