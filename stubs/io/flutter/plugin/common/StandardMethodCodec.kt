// Stand-in for the Flutter engine's StandardMethodCodec: the Flutter engine is not served by any
// registry. Written from the callers (the app's error-report plugin passes its own message codec).
package io.flutter.plugin.common

import java.nio.ByteBuffer

/**
 * Encodes method calls and replies as lists through a [StandardMessageCodec], so a custom
 * message codec also decodes custom values inside arguments and results:
 * a call is `[method, arguments]`, a success reply `[0, result]`, an error reply
 * `[1, code, message, details]`.
 */
class StandardMethodCodec(val messageCodec: StandardMessageCodec) : MethodCodec {

    override fun encodeMethodCall(methodCall: MethodCall): ByteBuffer =
        messageCodec.encodeMessage(listOf(methodCall.method, methodCall.arguments))!!

    override fun decodeMethodCall(methodCall: ByteBuffer): MethodCall {
        val value = messageCodec.decodeMessage(methodCall)
        if (value is List<*> && value.size == 2 && value[0] is String) {
            return MethodCall(value[0] as String, value[1])
        }
        throw IllegalArgumentException("Method call corrupted")
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer =
        messageCodec.encodeMessage(listOf(SUCCESS, result))!!

    override fun encodeErrorEnvelope(
        errorCode: String,
        errorMessage: String?,
        errorDetails: Any?
    ): ByteBuffer = messageCodec.encodeMessage(listOf(ERROR, errorCode, errorMessage, errorDetails))!!

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        val value = messageCodec.decodeMessage(envelope)
        if (value is List<*>) {
            if (value.size == 2 && value[0] == SUCCESS) {
                return value[1]
            }
            if (value.size == 4 && value[0] == ERROR && value[1] is String) {
                throw FlutterException(value[1] as String, value[2] as? String, value[3])
            }
        }
        throw IllegalArgumentException("Envelope corrupted")
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec(StandardMessageCodec.INSTANCE)

        private const val SUCCESS = 0
        private const val ERROR = 1
    }
}
