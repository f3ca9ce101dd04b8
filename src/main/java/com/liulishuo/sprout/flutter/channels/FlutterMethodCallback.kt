package com.liulishuo.sprout.flutter.channels

/**
 * The reply of one Flutter method call, for bridge methods that answer later (after a dialog, a
 * request or another screen). Call exactly one of the two, once.
 */
interface FlutterMethodCallback {
    fun onSuccess(result: Any?)

    fun onError(error: FlutterChannelError)
}
