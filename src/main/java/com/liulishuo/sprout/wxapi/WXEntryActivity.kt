package com.liulishuo.sprout.wxapi

import com.liulishuo.russell.wechat.RussellWXEventHandler
import com.liulishuo.share.util.ShareCallbackManager
import com.liulishuo.sprout.utils.SproutLog
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX

/**
 * The screen WeChat calls back when a login or a share it was handed comes back: the OpenSDK
 * requires an activity named `<package>.wxapi.WXEntryActivity`. It shows nothing, hands a login
 * answer to russell's [RussellWXEventHandler] (which completes the WeChat sign-in or bind) and a
 * share answer to [ShareCallbackManager] (which tells the waiting share listener), then closes.
 */
class WXEntryActivity : WXCallbackActivity(TAG, "WeChat callback") {

    override fun onResp(resp: BaseResp) {
        SproutLog.i(TAG, "WeChat answered type ${resp.type} with ${resp.errCode}")
        when (resp) {
            is SendAuth.Resp -> RussellWXEventHandler.onResp(resp)
            is SendMessageToWX.Resp -> ShareCallbackManager.i(this, resp.errCode)
            else -> SproutLog.d(TAG, "WeChat answer not for this app: ${resp.javaClass.simpleName}")
        }
        finish()
    }

    companion object {
        private const val TAG = "WXEntryActivity"
    }
}
