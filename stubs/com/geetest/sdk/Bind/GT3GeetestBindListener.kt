// Stand-in for the Geetest GT3 "Bind" captcha SDK's GT3GeetestBindListener: the served Geetest SDK
// has no sdk.Bind package. The gt3* callbacks the app overrides, each with an empty default.
package com.geetest.sdk.Bind

import org.json.JSONObject

/**
 * Hears the steps of a captcha: the first API result, the dialog's result, the second API call,
 * errors and closing. Each default does nothing (or answers null/false), so subclasses may call
 * super and override only what they need.
 */
abstract class GT3GeetestBindListener {
    open fun gt3CloseDialog(status: Int) {}

    /** Extra parameters for the first API call; null for none. */
    open fun gt3CaptchaApi1(): Map<String, String?>? = null

    open fun gt3DialogSuccessResult(result: String?) {}

    /** Extra parameters for the second API call; null for none. */
    open fun gt3SecondResult(): Map<String, String?>? = null

    open fun gt3GetDialogResult(result: String?) {}

    open fun gt3GetDialogResult(status: Boolean, result: String?) {}

    /** True when the app sends the second API call itself. */
    open fun gt3SetIsCustom(): Boolean = false

    open fun gt3DialogReady() {}

    open fun gt3GeetestStatisticsJson(statisticsStr: JSONObject?) {}

    open fun gt3FirstResult(result: JSONObject?) {}

    open fun gt3DialogOnError(error: String?) {}
}
