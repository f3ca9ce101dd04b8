// Part of the stand-in for the maker's payment library: no registry serves it, and no payment
// provider is reachable. Shared by the stand-in AliPay and WechatPay.
package com.liulishuo.lingopay.library.base

import android.os.Handler
import android.os.Looper

/**
 * Gives every payment the same answer, "not paid": the callback's fail() with [MESSAGE], posted
 * to the main thread as a real provider's result would be. No payment ever succeeds.
 */
internal object UnpaidAnswer {

    const val MESSAGE = "payment is not available"

    fun answer(callback: IPayCallback?) {
        if (callback == null) return
        Handler(Looper.getMainLooper()).post { callback.fail(MESSAGE) }
    }
}
