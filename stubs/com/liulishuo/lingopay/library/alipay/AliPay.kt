// Stand-in for the maker's payment library (alipay.AliPay): no registry serves it, and no payment
// provider is reachable. Billing stand-in: every payment answers "not paid".
package com.liulishuo.lingopay.library.alipay

import android.app.Activity
import android.util.Log
import com.liulishuo.lingopay.library.base.IPayCallback
import com.liulishuo.lingopay.library.base.UnpaidAnswer

/**
 * Starts an Alipay payment. Without the provider's SDK nothing is charged: the callback always
 * gets fail() on the main thread, never success().
 */
class AliPay {

    fun pay(activity: Activity, payInfo: AliPayInfoImpl, callback: IPayCallback?) {
        Log.i(TAG, "Alipay payment not available; answering unpaid")
        UnpaidAnswer.answer(callback)
    }

    private companion object {
        const val TAG = "AliPay"
    }
}
