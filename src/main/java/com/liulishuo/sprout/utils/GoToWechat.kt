package com.liulishuo.sprout.utils

import android.app.Activity
import com.liulishuo.share.LingoShare
import com.liulishuo.sprout.web.WebJsBridgeHandler
import com.liulishuo.sprout.wxapi.ShareHelper

/**
 * Opens the WeChat app for a page's gotoWxPublic (the page tells the user which official account
 * to follow there). The callback hears whether WeChat could be opened.
 */
object GoToWechat {

    @JvmStatic
    fun jump(activity: Activity, callback: WebJsBridgeHandler.JumpWechatCallback) {
        if (ShareHelper.isWechatInstalled(activity) &&
            LingoShare.getInstance().getWXApi(activity).openWXApp()
        ) {
            callback.onSuccess()
        } else {
            callback.onError()
        }
    }
}
