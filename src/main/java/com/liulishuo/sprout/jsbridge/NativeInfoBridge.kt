/*
 * Exposes three JS methods under the names given in @JsMethod. Each returns a new JsbVersion built
 * from a fixed string.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sprout.game.JsbVersion

class NativeInfoBridge : BaseSproutJsBridge() {
    @JsMethod("getJsbInfoDC")
    fun getJsbInfoDc(): JsbVersion {
        return JsbVersion("1.1.16")
    }

    @JsMethod("getJsbInfo")
    fun getJsbInfo(): JsbVersion {
        return JsbVersion("1.2.0")
    }

    @JsMethod("getWebJsbInfo")
    fun getWebJsbInfo(): JsbVersion {
        return JsbVersion("1.1.22")
    }
}
