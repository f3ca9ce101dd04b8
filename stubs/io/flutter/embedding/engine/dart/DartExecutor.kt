// Stand-in for the Flutter engine's DartExecutor: the Flutter engine (Dart VM) is not served by
// any registry. Written from the app's callers: here it is only the engine's messenger.
package io.flutter.embedding.engine.dart

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The platform end of the engine's message pipe. No Dart code runs in the stand-in, so the other
 * end, [dartSide], is a messenger of its own: whoever plays the Dart side (a test, or a stand-in
 * such as FlutterBoost) opens channels on it, e.g.
 * `MethodChannel(engine.dartExecutor.dartSide, "x").invokeMethod("m", args, result)`.
 *
 * A message sent on one end reaches the handler registered for that channel on the other end,
 * synchronously on the sending thread; without such a handler the reply is null (not handled).
 */
class DartExecutor : BinaryMessenger {

    private val platformHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()

    /** This executor as the messenger plugins use. */
    val binaryMessenger: BinaryMessenger
        get() = this

    /** The Dart end of the pipe. */
    val dartSide: BinaryMessenger = object : BinaryMessenger {
        override fun send(channel: String, message: ByteBuffer?) = send(channel, message, null)

        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) =
            deliver(platformHandlers, channel, message, callback)

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) =
            register(dartHandlers, channel, handler)
    }

    override fun send(channel: String, message: ByteBuffer?) = send(channel, message, null)

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) =
        deliver(dartHandlers, channel, message, callback)

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) =
        register(platformHandlers, channel, handler)

    /** Drops every handler on both ends, as when the engine goes away. */
    fun clear() {
        platformHandlers.clear()
        dartHandlers.clear()
    }

    private fun register(
        handlers: MutableMap<String, BinaryMessenger.BinaryMessageHandler>,
        channel: String,
        handler: BinaryMessenger.BinaryMessageHandler?
    ) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    private fun deliver(
        handlers: Map<String, BinaryMessenger.BinaryMessageHandler>,
        channel: String,
        message: ByteBuffer?,
        callback: BinaryMessenger.BinaryReply?
    ) {
        val replied = AtomicBoolean(false)
        val reply = BinaryMessenger.BinaryReply {
            // Only the first answer counts; a handler that fails after answering adds none.
            if (replied.compareAndSet(false, true)) {
                callback?.reply(it?.rewind() as ByteBuffer?)
            }
        }
        val handler = handlers[channel]
        if (handler == null) {
            reply.reply(null)
            return
        }
        try {
            handler.onMessage(message?.rewind() as ByteBuffer?, reply)
        } catch (e: RuntimeException) {
            Log.e("DartExecutor", "Uncaught exception in the handler of channel $channel", e)
            reply.reply(null)
        }
    }
}
