// Stand-in for the Flutter engine's FlutterException: the Flutter engine is not served by any
// registry. Needed by the codecs to report an error reply.
package io.flutter.plugin.common

/** An error reply decoded from an envelope: the code, message and details the other side sent. */
class FlutterException(
    val code: String,
    message: String?,
    val details: Any?
) : RuntimeException(message)
