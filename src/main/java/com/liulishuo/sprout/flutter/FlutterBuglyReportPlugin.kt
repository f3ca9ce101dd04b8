/*
 * Receives error reports from Dart over a method channel and posts them to Bugly as caught
 * exceptions. onAttachedToEngine builds the channel with a codec that can also decode stack
 * frames. onMethodCall turns an "onError" call's message and frame list into a FlutterError, whose
 * toString carries both.
 */
package com.liulishuo.sprout.flutter

import com.tencent.bugly.crashreport.CrashReport
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.ByteBuffer

class FlutterBuglyReportPlugin : Bootstrapping() {

    override val channelName: String
        get() = "flutter.error"

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            binding.binaryMessenger,
            channelName,
            StandardMethodCodec(object : StandardMessageCodec() {
                override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any {
                    // Type byte 128 marks a stack frame, read as four values in order: two
                    // strings, then two ints. A value of the wrong type becomes "" or -1 instead
                    // of failing the cast.
                    if (type == 128.toByte()) {
                        return FlutterStacktraceElement(
                            (readValue(buffer) as? String) ?: "",
                            (readValue(buffer) as? String) ?: "",
                            (readValue(buffer) as? Int)?: -1,
                            (readValue(buffer) as? Int)?: -1
                        )
                    }
                    // Every other type byte is decoded by the standard codec.
                    return super.readValueOfType(type, buffer)
                }
            })
        )
        channel?.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when(call.method) {
            "onError" -> {
                // A missing exception argument is reported as "empty_msg", and a missing
                // stacktrace as an empty list.
                val message = call.argument<String>("exception") ?: "empty_msg"
                val flutterStackTrace: List<FlutterStacktraceElement> =
                    call.argument<List<FlutterStacktraceElement>>("stacktrace") ?: emptyList()
                CrashReport.postCatchedException(
                    object : FlutterError(message) {
                        // The reported text is the message followed by one frame per line, each
                        // from FlutterStacktraceElement's toString.
                        override fun toString(): String =
                            "$message\n${flutterStackTrace.joinToString("\n")}"
                    })
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }
}
