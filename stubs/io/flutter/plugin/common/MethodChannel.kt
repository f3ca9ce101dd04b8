// Stand-in for the Flutter engine's MethodChannel: the Flutter engine is not served by any
// registry. Written from the app's callers; it really delivers calls through the messenger.
package io.flutter.plugin.common

import android.util.Log
import java.nio.ByteBuffer

/**
 * A named channel of method calls over a [BinaryMessenger]. [setMethodCallHandler] answers calls
 * arriving from the other side (the Dart side); [invokeMethod] calls the other side.
 */
class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    val name: String,
    private val codec: MethodCodec = StandardMethodCodec.INSTANCE
) {

    /** Registers [handler] on the messenger under [name]; null removes it. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { IncomingCallHandler(it) })
    }

    /**
     * Calls [method] on the other side. [callback] gets its result, its error, or
     * notImplemented when nothing on the other side handles this channel.
     */
    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(
            name,
            codec.encodeMethodCall(MethodCall(method, arguments)),
            callback?.let { IncomingResultHandler(it) }
        )
    }

    /** Answers calls arriving on a channel. */
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The answer to one call; exactly one of its methods is called, once. */
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    private inner class IncomingCallHandler(
        private val handler: MethodCallHandler
    ) : BinaryMessenger.BinaryMessageHandler {

        override fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
            val call = try {
                codec.decodeMethodCall(message ?: throw IllegalArgumentException("Empty call"))
            } catch (e: RuntimeException) {
                Log.e(TAG, "$name: undecodable method call", e)
                reply.reply(codec.encodeErrorEnvelope("error", e.message, null))
                return
            }
            val result = ReplyingResult(reply)
            try {
                handler.onMethodCall(call, result)
            } catch (e: RuntimeException) {
                Log.e(TAG, "$name: failed to handle ${call.method}", e)
                if (!result.replied) {
                    result.error("error", e.message, Log.getStackTraceString(e))
                }
            }
        }
    }

    /** Sends the handler's answer back once; a second answer is a programming error. */
    private inner class ReplyingResult(private val reply: BinaryMessenger.BinaryReply) : Result {
        var replied = false
            private set

        private fun send(envelope: ByteBuffer?) {
            check(!replied) { "Reply already submitted on channel $name" }
            replied = true
            reply.reply(envelope)
        }

        override fun success(result: Any?) = send(codec.encodeSuccessEnvelope(result))

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            send(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))

        override fun notImplemented() = send(null)
    }

    private inner class IncomingResultHandler(
        private val callback: Result
    ) : BinaryMessenger.BinaryReply {

        override fun reply(reply: ByteBuffer?) {
            if (reply == null) {
                callback.notImplemented()
                return
            }
            val value = try {
                codec.decodeEnvelope(reply)
            } catch (e: FlutterException) {
                callback.error(e.code, e.message, e.details)
                return
            }
            callback.success(value)
        }
    }

    private companion object {
        const val TAG = "MethodChannel"
    }
}
