/*
 * Holds one `FlutterMethodCallback` for the whole process. Registering replaces the previous one,
 * and clearing sets it to null.
 */
package com.liulishuo.sprout.photoupload

import com.liulishuo.sprout.flutter.channels.FlutterMethodCallback

object FlutterHelper {

    var callback : FlutterMethodCallback? = null

    fun registerCallback(callback: FlutterMethodCallback) {
        this.callback = callback
    }

    fun clearCallback() {
        this.callback = null
    }

}
