// Stand-in for the maker's payment library (wechatpay.WechatPay): no registry serves it, and no
// payment provider is reachable. Billing stand-in: every payment answers "not paid". The app's
// calls keep the library's short member names (c, qt).
package com.liulishuo.lingopay.library.wechatpay

import android.app.Activity
import android.util.Log
import com.liulishuo.lingopay.library.base.IPayCallback
import com.liulishuo.lingopay.library.base.UnpaidAnswer

/**
 * Starts a WeChat payment. Without the provider nothing is charged: the callback always gets
 * fail() on the main thread, never success(). A result code handed in later through [qt] is only
 * logged, since no payment is ever waiting for one.
 */
class WechatPay private constructor(private val appId: String) {

    fun pay(activity: Activity, payInfo: WechatPayInfoImpl, callback: IPayCallback?) {
        Log.i(TAG, "WeChat payment not available; answering unpaid")
        UnpaidAnswer.answer(callback)
    }

    /** Takes the result code the payment screen reports. */
    fun qt(code: Int) {
        Log.i(TAG, "payment result code $code ignored: no payment is pending")
    }

    companion object {
        private const val TAG = "WechatPay"

        @JvmStatic
        fun create(activity: Activity, appId: String): WechatPay = WechatPay(appId)

        /** Same as [create]. */
        @JvmStatic
        fun c(activity: Activity, appId: String): WechatPay = create(activity, appId)
    }
}
