/*
 * Forwards the dynamic library's debug and error logs to `SproutLog`, passing the tag, message and
 * throwable through unchanged.
 */
package com.liulishuo.sprout.flutter.dynamic

import com.liulishuo.flutter_dynamic_library.log.ILogger
import com.liulishuo.sprout.utils.SproutLog

class DynamicLogger : ILogger {
    override fun d(tag: String, message: String) {
        SproutLog.d(tag, message)
    }

    override fun e(tag: String, message: String, e: Throwable) {
        SproutLog.e(tag, message, e)
    }
}
