/*
 * Shows a parental gate dialog on the main thread, reports the outcome to a callback and logs
 * show, close and answer events through UmsHelper. The shared ParentalGateJsBridge.enabled flag
 * marks a gate in progress: calls return while it is false, showing the dialog clears it, and
 * closing, passing or an error sets it back to true.
 */
package com.liulishuo.sprout.jsbridge

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.ParentalGateDialog

class ParentalGate(private var activity: Activity) : IParentalGate {
    private val handler = Handler(Looper.getMainLooper())

    override fun verifyParentalGate(description: String?, callback: IParentalGate.ParentalGateCallback) {
        // Returns without calling the callback, so a rejected caller gets no reply at all.
        if (!ParentalGateJsBridge.enabled) {
            return
        }

        // Run in main thread
        handler.post {
            val dialog = ParentalGateDialog(activity)

            if (dialog.isShowing) {
                callback.onError(IParentalGate.CallInProgressException())
                ParentalGateJsBridge.enabled = true
                return@post
            }

            dialog.setCompact(true)
            description?.let {
                dialog.setInvalidDescription(it)
                // Up to 18 characters is accepted; a 19-character description ends here with
                // InvalidDescriptionException and no dialog is shown.
                if (it.length > 18) {
                    callback.onError(IParentalGate.InvalidDescriptionException())
                    ParentalGateJsBridge.enabled = true
                    return@post
                }
            }

            dialog.setListener(object : ParentalGateDialog.ParentalGateInterface {
                override fun onClose() {
                    callback.onFailed()
                    ParentalGateJsBridge.enabled = true
                    UmsHelper.trackAction("pg_close", HashMap())
                }

                override fun onDialogShow() {
                    UmsHelper.trackAction("pg_show", HashMap())
                }

                override fun onAnswer(result: Int, retryCount: Int, timeElapsed: Long) {
                    UmsHelper.trackAction(
                        "pg_select",
                        mapOf(
                            Pair("result", result.toString()),
                            Pair("retrycount", retryCount.toString()),
                            Pair("timeelapsed", timeElapsed.toString())
                        )
                    )

                    // Only a result of 1 passes; any other result is only logged and leaves the
                    // flag false.
                    if (result == 1) {
                        callback.onPassed()
                        ParentalGateJsBridge.enabled = true
                    }
                }
            })
            dialog.showDialog()
            // Cleared after showing so later calls are dropped until a close, pass or error resets
            // it.
            ParentalGateJsBridge.enabled = false
        }
    }
}
