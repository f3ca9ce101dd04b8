// Stand-in for the Flutter engine's MethodCodec: the Flutter engine is not served by any
// registry. Written from the app's callers.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/**
 * Encodes method calls and their replies ("envelopes") for [MethodChannel] and [EventChannel].
 */
interface MethodCodec {
    fun encodeMethodCall(methodCall: MethodCall): ByteBuffer

    fun decodeMethodCall(methodCall: ByteBuffer): MethodCall

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer

    fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer

    /** Returns the result of a success envelope; an error envelope throws [FlutterException]. */
    fun decodeEnvelope(envelope: ByteBuffer): Any?
}
