/*
 * Declares a callback that receives named events with values.
 */
package com.liulishuo.sprout.flutter.channels

interface FlutterEventCallback {
    fun onEvent(name: String, value: Any)
}
