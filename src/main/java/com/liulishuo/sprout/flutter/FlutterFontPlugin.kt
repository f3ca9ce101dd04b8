/*
 * Serves font bytes to Dart over a method channel. The constructor's font function is callback
 * based: each call receives a handler that gets either a Throwable or the bytes.
 */
package com.liulishuo.sprout.flutter

import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterFontPlugin(
        private val font: (((Either<Throwable, ByteArray>) -> Unit) -> Unit)
) : Bootstrapping() {

    override val channelName: String = "com.liulishuo.sprout.loadfont"

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        when(call.method) {
            "square_and_round" -> {
                // Each "square_and_round" call runs font again. Left becomes a "font_error" reply
                // carrying the throwable, and Right returns the byte array.
                font {
                    when(it) {
                        is Left -> result.error("font_error", "error loading font", it.value)
                        is Right -> result.success(it.value)
                    }
                }
            }
            else -> {
                result.notImplemented()
            }
        }

    }
}
