package com.liulishuo.sprout.flutter.channels

/**
 * Error codes the bridges send to Flutter when a call fails for a reason of their own (as
 * opposed to a code the backend gave).
 */
enum class FlutterErrorCode(val code: String) {
    /** A call threw, or its arguments could not be read. */
    UNKNOWN("-1")
}
