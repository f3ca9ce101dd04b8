// Stand-in for the Flutter engine's BinaryMessenger: the Flutter engine is not served by any
// registry. Written from the app's callers; channels talk to each other through it.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/**
 * Carries encoded messages between the platform side and the Dart side over named channels.
 * Channels ([MethodChannel], [EventChannel], [BasicMessageChannel]) register their handler here
 * under their name and send through it.
 */
interface BinaryMessenger {
    /** Sends [message] to the other side's handler for [channel] without waiting for a reply. */
    fun send(channel: String, message: ByteBuffer?)

    /** Sends [message] to the other side's handler for [channel]; [callback] gets its reply. */
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    /** Registers [handler] for messages arriving on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    /** Receives one message and must answer it once through [reply]. */
    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }

    /** Receives the reply to a sent message; null means nobody handled it. */
    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }
}
