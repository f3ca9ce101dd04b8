// Stand-in for the share library's entry point: the maker's share library is not served by any
// registry. Hands out the WeChat OpenSDK API (served: com.tencent.mm.opensdk), registered with
// the app id given to init.
package com.liulishuo.share

import android.content.Context
import com.liulishuo.share.util.ShareLog
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Holds the WeChat app id from [init] and one [IWXAPI] registered with it. The two middle
 * arguments of [init] belong to other share platforms, none of which is served; they are kept only
 * for the caller.
 */
class LingoShare private constructor() {
    private var wechatAppId: String = ""
    private var wechatSecret: String = ""
    private var wxApi: IWXAPI? = null

    fun init(
        context: Context,
        wechatAppId: String,
        otherAppId: String?,
        otherAppKey: String?,
        wechatSecret: String?
    ) {
        synchronized(this) {
            this.wechatAppId = wechatAppId
            this.wechatSecret = wechatSecret ?: ""
            wxApi = null
        }
        getWXApi(context)
    }

    fun getWechatAppId(context: Context): String = wechatAppId

    /** The WeChat API for the app id given to [init], registered on first use. */
    @Synchronized
    fun getWXApi(context: Context): IWXAPI =
        wxApi ?: WXAPIFactory.createWXAPI(context.applicationContext ?: context, wechatAppId, true).also {
            if (!it.registerApp(wechatAppId)) ShareLog.d(TAG, "registerApp returned false")
            wxApi = it
        }

    /** Same as [getWXApi]. */
    fun getWechatApi(context: Context): IWXAPI = getWXApi(context)

    companion object {
        private const val TAG = "LingoShare"
        private val INSTANCE = LingoShare()

        @JvmStatic
        fun getInstance(): LingoShare = INSTANCE
    }
}
