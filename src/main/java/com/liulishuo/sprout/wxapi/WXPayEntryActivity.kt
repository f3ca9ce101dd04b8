package com.liulishuo.sprout.wxapi

import com.liulishuo.lingopay.library.wechatpay.WechatPay
import com.liulishuo.share.LingoShare
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * The screen WeChat Pay calls back with a payment's result: the OpenSDK requires an activity
 * named `<package>.wxapi.WXPayEntryActivity`. It shows nothing, hands the result code to the
 * payment library's [WechatPay] and closes.
 */
class WXPayEntryActivity : WXCallbackActivity("WXPayEntryActivity", "WeChat Pay callback") {

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val appId = LingoShare.getInstance().getWechatAppId(this)
            WechatPay.create(this, appId).qt(resp.errCode)
        }
        finish()
    }
}
