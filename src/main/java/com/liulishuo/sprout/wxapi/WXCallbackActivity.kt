package com.liulishuo.sprout.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.liulishuo.share.LingoShare
import com.liulishuo.sprout.utils.SproutLog
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * What the screens WeChat calls back have in common: they show nothing, hand the intent they are
 * started (or restarted) with to the OpenSDK, which calls onResp with the answer, and close on a
 * request or an intent the OpenSDK does not take ([callback] names it in the log).
 */
abstract class WXCallbackActivity(private val tag: String, private val callback: String) :
    Activity(), IWXAPIEventHandler {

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
            SproutLog.e(tag, "$callback not readable", e)
            false
        }
        if (!handled) finish()
    }

    override fun onReq(req: BaseReq) {
        finish()
    }
}
