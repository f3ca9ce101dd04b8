/*
 * Exposes enableAEC and disableAEC to script callers; each only flips AECManager.isEnable, which
 * RecordManager reads when a recording starts.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.lingococos2dx.jsbridge.JsMethod

class AECJsBridge : BaseSproutJsBridge() {
    @JsMethod("enableAEC")
    fun enableAEC() {
        AECManager.enableAEC()
    }

    @JsMethod("disableAEC")
    fun disableAEC() {
        AECManager.disableAEC()
    }
}
