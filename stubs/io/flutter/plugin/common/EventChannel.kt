// Stand-in for the Flutter engine's EventChannel: the Flutter engine is not served by any
// registry. Written from the app's callers; it really delivers events through the messenger.
package io.flutter.plugin.common

import android.util.Log
import java.nio.ByteBuffer

/**
 * A named stream of events to the other side (the Dart side). The other side starts the stream
 * with the method call "listen" (the [StreamHandler] then gets an [EventSink]) and stops it with
 * "cancel". Each event is sent to the other side's handler for [name] as a success envelope, an
 * error as an error envelope, and the end of the stream as an empty message.
 */
class EventChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    val name: String,
    private val codec: MethodCodec = StandardMethodCodec.INSTANCE
) {

    /** Registers [handler] on the messenger under [name]; null removes it. */
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { IncomingStreamRequestHandler(it) })
    }

    /** Starts and stops the stream for the other side. */
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    /** Where the platform side puts events; ignored once the stream was cancelled or ended. */
    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun endOfStream()
    }

    private inner class IncomingStreamRequestHandler(
        private val handler: StreamHandler
    ) : BinaryMessenger.BinaryMessageHandler {

        private var activeSink: Sink? = null

        override fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
            val call = try {
                codec.decodeMethodCall(message ?: throw IllegalArgumentException("Empty call"))
            } catch (e: RuntimeException) {
                reply.reply(codec.encodeErrorEnvelope("error", e.message, null))
                return
            }
            when (call.method) {
                "listen" -> onListen(call.arguments, reply)
                "cancel" -> onCancel(call.arguments, reply)
                else -> reply.reply(null)
            }
        }

        private fun onListen(arguments: Any?, reply: BinaryMessenger.BinaryReply) {
            // A second listen replaces the first stream, which is cancelled first.
            activeSink?.let {
                it.closed = true
                try {
                    handler.onCancel(null)
                } catch (e: RuntimeException) {
                    Log.e(TAG, "$name: failed to close the previous stream", e)
                }
            }
            val sink = Sink()
            activeSink = sink
            try {
                handler.onListen(arguments, sink)
                reply.reply(codec.encodeSuccessEnvelope(null))
            } catch (e: RuntimeException) {
                activeSink = null
                sink.closed = true
                Log.e(TAG, "$name: failed to open the stream", e)
                reply.reply(codec.encodeErrorEnvelope("error", e.message, null))
            }
        }

        private fun onCancel(arguments: Any?, reply: BinaryMessenger.BinaryReply) {
            val sink = activeSink
            if (sink == null) {
                reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null))
                return
            }
            sink.closed = true
            activeSink = null
            try {
                handler.onCancel(arguments)
                reply.reply(codec.encodeSuccessEnvelope(null))
            } catch (e: RuntimeException) {
                Log.e(TAG, "$name: failed to close the stream", e)
                reply.reply(codec.encodeErrorEnvelope("error", e.message, null))
            }
        }
    }

    private inner class Sink : EventSink {
        @Volatile
        var closed = false

        override fun success(event: Any?) {
            if (!closed) {
                messenger.send(name, codec.encodeSuccessEnvelope(event))
            }
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            if (!closed) {
                messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
            }
        }

        override fun endOfStream() {
            if (!closed) {
                closed = true
                messenger.send(name, null)
            }
        }
    }

    private companion object {
        const val TAG = "EventChannel"
    }
}
