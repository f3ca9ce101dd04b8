/*
 * Forwards the Havok library's error, debug and warning log calls to SproutLog unchanged; init
 * installs it as the Havok logger.
 */
package com.liulishuo.sprout.notification

import com.liulishuo.havok.HavokLog
import com.liulishuo.sprout.utils.SproutLog

internal class SproutHavokLog : HavokLog.Logger {
    override fun e(tag: String, msg: String, throwable: Throwable?) {
        SproutLog.e(tag, msg, throwable)
    }

    override fun d(tag: String, msg: String) {
        SproutLog.d(tag, msg)
    }

    override fun w(tag: String, msg: String) {
        SproutLog.w(tag, msg)
    }
}
