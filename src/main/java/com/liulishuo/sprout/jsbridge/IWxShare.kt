/*
 * Contract for sharing content to WeChat, with a family of failure exceptions and a callback that
 * reports one of four outcomes.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject

interface IWxShare {
    /**
     * This class is open, and all six exception classes below extend it, so one catch or type
     * check on it covers every share failure.
     */
    open class WechatShareException(cause: Throwable? = null):Exception(cause)
    class WechatNoInstallException(cause: Throwable? = null) : WechatShareException(cause)
    class WechatShareFiledException(cause: Throwable? = null) : WechatShareException(cause)
    class InvalidParamsException(cause: Throwable? = null) : WechatShareException(cause)
    class FileNotExistException(cause: Throwable? = null) : WechatShareException(cause)
    class CompositeFailedException(cause: Throwable? = null) : WechatShareException(cause)
    class CompositeInvalidParamsException(cause: Throwable?= null) : WechatShareException(cause)
    /**
     * Both failure methods take a non-null Throwable, while the exceptions above take a nullable
     * cause.
     */
    interface WxShareCallback {
        fun onShareFail(error: Throwable)
        fun onShareError(error: Throwable)
        fun onShareSuccess()
        fun onShareCancel()
    }
    /**
     * share takes numeric scene and type codes, shareToWechat a picture file name; both report
     * through the same callback.
     */
    fun share(wxScene: Int, shareType: Int, params: JsonObject, callback: WxShareCallback)
    fun shareToWechat(fileName: String, graphInfo: JsonObject, callback: WxShareCallback)
}
