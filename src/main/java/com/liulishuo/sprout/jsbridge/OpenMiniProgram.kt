/*
 * Launches a WeChat mini program from an activity and reports back through a callback. It first
 * validates the input and checks that WeChat is installed. Each failed check calls onError with
 * its own exception type and returns before anything is launched.
 */
package com.liulishuo.sprout.jsbridge

import android.app.Activity
import com.liulishuo.share.LingoShare
import com.liulishuo.share.wechat.WechatMiniProgramManager
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.wxapi.ShareHelper

class OpenMiniProgram(private var activity: Activity) : IOpenMini {

    override fun openMiniProgram(
            userName: String?,
            path: String?,
            miniprogramType: Int,
            callback: IOpenMini.OpenMiniProgramCallback
    ) {
        SproutLog.i(TAG, "start go to wx mini program")
        if (userName.isNullOrEmpty() || path.isNullOrEmpty()) {
            callback.onError(IOpenMini.InvalidParamsException())
            return
        }
        if (!ShareHelper.isWechatInstalled(activity)) {
            callback.onError(IOpenMini.WechatNoInstallException())
            return
        }
        // The WeChat app id comes from LingoShare for this activity. The userName!! cannot throw
        // here, because the empty check above has already returned on null.
        WechatMiniProgramManager(
                activity,
                LingoShare.getInstance().getWechatAppId(activity)
        ).run { this.launchMiniProgram(userName!!, path, miniprogramType, null) }
        callback.onSuccess()
    }

    companion object {
        const val TAG = "GotoWxMiniProgram"
    }
}
