// Stand-in for the share library's mini-program launcher: the maker's share library is not served
// by any registry. Builds the WeChat OpenSDK's launch request (served: com.tencent.mm.opensdk) and
// hands it to IWXAPI.
package com.liulishuo.share.wechat

import android.content.Context
import com.liulishuo.share.LingoShare
import com.liulishuo.share.util.ShareLog
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * Opens a WeChat mini program. The type is the OpenSDK's miniprogramType: 0 release, 1 test,
 * 2 preview. The [Callback] of the last launch waits for [dispatchResult], which the WeChat entry
 * activity calls with the launch response's extMsg.
 */
class WechatMiniProgramManager(private val context: Context, private val api: IWXAPI) {

    constructor(context: Context, appId: String) : this(context, apiFor(context, appId))

    /** Receives the extMsg the mini program sends back. */
    interface Callback {
        fun onResult(s: String?)
    }

    /** Sends the launch request; false when WeChat refused it. */
    fun launchMiniProgram(userName: String, path: String?, type: Int, callback: Callback?): Boolean {
        val req = WXLaunchMiniProgram.Req().apply {
            this.userName = userName
            this.path = path ?: ""
            this.miniprogramType = type
        }
        pending = callback
        val sent = api.sendReq(req)
        ShareLog.d(TAG, "launch mini program $userName type $type sent=$sent")
        if (!sent) pending = null
        return sent
    }

    /** Same as [launchMiniProgram]. */
    fun openMiniProgram(userName: String, path: String?, type: Int, callback: Callback?): Boolean =
        launchMiniProgram(userName, path, type, callback)

    companion object {
        private const val TAG = "WechatMiniProgramManager"

        @Volatile
        private var pending: Callback? = null

        /** Delivers a launch response's extMsg to the callback of the last launch. */
        @JvmStatic
        fun dispatchResult(extMsg: String?) {
            val callback = pending ?: return
            pending = null
            callback.onResult(extMsg)
        }

        private fun apiFor(context: Context, appId: String): IWXAPI {
            val share = LingoShare.getInstance()
            return if (appId == share.getWechatAppId(context)) {
                share.getWXApi(context)
            } else {
                com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(context.applicationContext ?: context, appId, true)
                    .also { it.registerApp(appId) }
            }
        }
    }
}
