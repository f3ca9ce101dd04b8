package com.liulishuo.sprout.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.liulishuo.lingopay.library.wechatpay.WechatPay
import com.liulishuo.share.LingoShare
import com.liulishuo.sprout.utils.SproutLog
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * The screen WeChat Pay calls back with a payment's result: the OpenSDK requires an activity
 * named `<package>.wxapi.WXPayEntryActivity`. It shows nothing, hands the result code to the
 * payment library's [WechatPay] and closes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        val handled = try {
            LingoShare.getInstance().getWXApi(this).handleIntent(intent, this)
        } catch (e: Exception) {
            SproutLog.e(TAG, "WeChat Pay callback not readable", e)
            false
        }
        if (!handled) finish()
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val appId = LingoShare.getInstance().getWechatAppId(this)
            WechatPay.create(this, appId).qt(resp.errCode)
        }
        finish()
    }

    companion object {
        private const val TAG = "WXPayEntryActivity"
    }
}
