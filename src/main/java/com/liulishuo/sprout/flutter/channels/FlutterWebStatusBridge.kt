/*
 * Pushes web status changes to Flutter as events carrying each status's value.
 */
package com.liulishuo.sprout.flutter.channels

@FlutterBridge(eventName = "com.liulishuo.sprout.web_status")
object FlutterWebStatusBridge : BaseFlutterBridge() {

    fun sendWebStatusEvent(status: WebStatus) {
        sendEvent(status.value)
    }
}
