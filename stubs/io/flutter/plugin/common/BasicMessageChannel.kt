// Stand-in for the Flutter engine's BasicMessageChannel: the Flutter engine is not served by any
// registry. Written from the app's callers (one of its plugins implements its MessageHandler).
package io.flutter.plugin.common

import android.util.Log
import java.nio.ByteBuffer

/** A named channel of plain messages over a [BinaryMessenger], encoded by [codec]. */
class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    val name: String,
    private val codec: MessageCodec<T>
) {

    /** Sends [message] to the other side; [callback] gets its reply (null when unhandled). */
    @JvmOverloads
    fun send(message: T?, callback: Reply<T>? = null) {
        messenger.send(
            name,
            codec.encodeMessage(message),
            callback?.let { cb -> BinaryMessenger.BinaryReply { cb.reply(codec.decodeMessage(it)) } }
        )
    }

    /** Registers [handler] on the messenger under [name]; null removes it. */
    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                try {
                    h.onMessage(codec.decodeMessage(message), Reply { reply.reply(codec.encodeMessage(it)) })
                } catch (e: RuntimeException) {
                    Log.e("BasicMessageChannel", "$name: failed to handle a message", e)
                    reply.reply(null)
                }
            }
        })
    }

    /** Answers messages arriving on a channel. */
    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    /** The answer to one message. */
    fun interface Reply<T> {
        fun reply(reply: T?)
    }
}
