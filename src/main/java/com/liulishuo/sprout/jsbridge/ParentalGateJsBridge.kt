/*
 * Exposes the parental gate to JavaScript as showParentalGate and turns gate outcomes into bridge
 * replies. show hands the description to ParentalGate together with a VerifyCallback, and the
 * companion enabled flag, which ParentalGate also reads and writes, drops new calls while one is
 * active.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sprout.SPKeepable

/**
 * A JsBridge that shows the parental gate dialog to verify the user.
 */
class ParentalGateJsBridge(private val parentalGate: ParentalGate) : BaseSproutJsBridge() {
    companion object {
        // False while a parental gate dialog is being shown
        var enabled: Boolean = true
    }

    /**
     * Passing replies success with result 1 and closing replies success with result 0; only errors
     * become failures, with code 1001 for a bad description and 1000 for a call in progress.
     */
    class VerifyCallback(private val callback: Callback) : IParentalGate.ParentalGateCallback {
        override fun onPassed() {
            callback.success(JsonObject().apply { addProperty("result", 1) })
        }

        override fun onFailed() {
            callback.success(JsonObject().apply { addProperty("result", 0) })
        }

        override fun onError(error: Throwable) {
            callback.failure(
                when (error) {
                    is IParentalGate.InvalidDescriptionException -> Error.create(1001, "Invalid args with description", null)
                    is IParentalGate.CallInProgressException -> Error.create(1000, "Function call in progress", null)
                    else -> Error.fromThrowable(error)
                }
            )
        }
    }

    @JsMethod("showParentalGate")
    fun show(param: ParentalGateParam, callback: Callback) {
        if (!enabled) {
            return
        }

        parentalGate.verifyParentalGate(param.description, VerifyCallback(callback))
        // Set only after verifyParentalGate has checked the flag, so that check still sees true
        // for this call.
        enabled = false
    }

    data class ParentalGateParam(
        val description: String
    ) : SPKeepable
}
