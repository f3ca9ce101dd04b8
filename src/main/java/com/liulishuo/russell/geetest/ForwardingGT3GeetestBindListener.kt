/*
 * Extends the Geetest bind listener so that each callback also reaches an optional delegate.
 * Notification callbacks run the base implementation first and then the delegate. Callbacks that
 * return a value use the delegate's answer and fall back to the base one. Being `open`, subclasses
 * can override single callbacks and still keep this forwarding.
 */
package com.liulishuo.russell.geetest

import com.geetest.sdk.Bind.GT3GeetestBindListener
import org.json.JSONObject

open class ForwardingGT3GeetestBindListener(
    val delegate: GT3GeetestBindListener?
) : GT3GeetestBindListener() {
    override fun gt3CloseDialog(status: Int) {
        super.gt3CloseDialog(status)
        delegate?.gt3CloseDialog(status)
    }

    override fun gt3CaptchaApi1(): Map<String, String?>? {
        // If there is no delegate, or the delegate returns null, the base value is used, so a
        // delegate cannot force a null result.
        return delegate?.gt3CaptchaApi1() ?: super.gt3CaptchaApi1()
    }

    override fun gt3DialogSuccessResult(result: String?) {
        super.gt3DialogSuccessResult(result)
        delegate?.gt3DialogSuccessResult(result)
    }

    override fun gt3SecondResult(): Map<String, String?>? {
        return delegate?.gt3SecondResult() ?: super.gt3SecondResult()
    }

    override fun gt3GetDialogResult(result: String?) {
        super.gt3GetDialogResult(result)
        delegate?.gt3GetDialogResult(result)
    }

    /**
     * Both `gt3GetDialogResult` overloads are forwarded separately, so a delegate sees whichever
     * one is called.
     */
    override fun gt3GetDialogResult(status: Boolean, result: String?) {
        super.gt3GetDialogResult(status, result)
        delegate?.gt3GetDialogResult(status, result)
    }

    override fun gt3SetIsCustom(): Boolean {
        // The return type is non-null, so the base value is used only when there is no delegate.
        return delegate?.gt3SetIsCustom() ?: super.gt3SetIsCustom()
    }

    override fun gt3DialogReady() {
        super.gt3DialogReady()
        delegate?.gt3DialogReady()
    }

    override fun gt3GeetestStatisticsJson(statisticsStr: JSONObject?) {
        super.gt3GeetestStatisticsJson(statisticsStr)
        delegate?.gt3GeetestStatisticsJson(statisticsStr)
    }

    override fun gt3FirstResult(result: JSONObject?) {
        super.gt3FirstResult(result)
        delegate?.gt3FirstResult(result)
    }

    override fun gt3DialogOnError(error: String?) {
        super.gt3DialogOnError(error)
        delegate?.gt3DialogOnError(error)
    }
}
