// Stand-in for the Flutter engine's MessageCodec: the Flutter engine is not served by any
// registry. Written from the app's callers.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/** Turns message values into bytes and back, so that they can cross a [BinaryMessenger]. */
interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): T?
}
