package com.liulishuo.sprout.jsbridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable

/**
 * Lets a web page show a short native message (JS `toast`). Page calls arrive off the main thread,
 * so the toast is posted to the main looper.
 */
class ToastBridge(private val context: Context) : BaseSproutJsBridge() {

    private val mainHandler = Handler(Looper.getMainLooper())

    @JsMethod("toast")
    fun toast(param: ToastParam) {
        val text = param.message
        mainHandler.post {
            Toast.makeText(context, text, if (param.long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
    }

    /** [message] is the text shown; [long] asks for the longer duration. */
    data class ToastParam(val message: String? = null, val long: Boolean = false) : Validatable, SPKeepable {
        override fun isValidate(): Boolean = !message.isNullOrEmpty()
    }
}
