package com.liulishuo.sprout.flutter

import com.liulishuo.sprout.utils.SproutLog
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Lets Flutter pages write to the app's log (SproutLog), so that their lines land with the
 * native ones. Methods are the levels d, i, w and e, with the arguments tag and msg.
 */
class FlutterLoggerPlugin : Bootstrapping() {
    override val channelName: String
        get() = "flutter.logger"

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val tag = call.argument<String>("tag") ?: "flutter"
        val msg = call.argument<String>("msg") ?: ""
        when (call.method) {
            "d" -> SproutLog.d(tag, msg)
            "i" -> SproutLog.i(tag, msg)
            "w" -> SproutLog.w(tag, msg)
            "e" -> SproutLog.e(tag, msg, null)
            else -> {
                result.notImplemented()
                return
            }
        }
        result.success(null)
    }
}
