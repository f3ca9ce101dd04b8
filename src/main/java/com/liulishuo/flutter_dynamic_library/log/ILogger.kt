/*
 * Logging target that DLogger forwards debug and error messages to.
 */
package com.liulishuo.flutter_dynamic_library.log

interface ILogger {
    fun d(tag: String, message: String)
    fun e(tag: String, message: String, e: Throwable)
}
