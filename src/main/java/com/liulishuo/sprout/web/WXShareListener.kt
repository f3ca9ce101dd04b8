/*
 * Bridges share outcomes to a web page callback: only failures are reported, as error 101 carrying
 * a string resolved through the stored activity.
 */
package com.liulishuo.sprout.web

import android.app.Activity

import com.liulishuo.share.util.ShareListener
import com.liulishuo.sprout.R

class WXShareListener(activity: Activity, callback: WebJsBridgeHandler.ShareCallback) : ShareListener {
    var shareCallback: WebJsBridgeHandler.ShareCallback
    var activity: Activity

    init {
        this.activity = activity
        this.shareCallback = callback
    }

    /**
     * Start, success and cancel reach no callback; the code argument is unused.
     */
    override fun onShareSuccess(code: Int) {
    }

    override fun onShareCancel(code: Int) {
    }

    override fun onShareStart(code: Int) {
    }

    override fun onShareFailed(code: Int, e: Exception?) {
        // 101: share error code reported back to the web page
        shareCallback.onShareError(WebErrorModel(101, activity.getString(R.string.web_share_failed)))
    }

}
