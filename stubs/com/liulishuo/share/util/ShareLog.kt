// Stand-in for the share library's log hook: the maker's share library is not served by any
// registry.
package com.liulishuo.share.util

/** Routes the share stand-ins' log lines into the app's logger, once the app sets one. */
object ShareLog {

    /** The app's logger. */
    interface Log {
        fun v(tag: String, msg: String)
        fun d(tag: String, msg: String)
        fun i(tag: String, msg: String)
        fun w(tag: String, msg: String)
        fun e(tag: String, msg: String, tr: Throwable?)
    }

    @Volatile
    private var log: Log? = null

    @JvmStatic
    fun setLog(log: Log?) {
        this.log = log
    }

    internal fun d(tag: String, msg: String) {
        log?.d(tag, msg)
    }

    internal fun e(tag: String, msg: String, tr: Throwable? = null) {
        log?.e(tag, msg, tr)
    }
}
