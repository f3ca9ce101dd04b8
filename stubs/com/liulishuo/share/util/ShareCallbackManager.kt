// Stand-in for the share library's result dispatcher: the maker's share library is not served by
// any registry. Keeps the short member name i that the callers use.
package com.liulishuo.share.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * Hands a WeChat share result, which may arrive in another process and is forwarded by the app,
 * to the listener of the share request that is waiting for it.
 */
object ShareCallbackManager {
    private const val TAG = "ShareCallbackManager"

    /** Channel number reported to listeners for WeChat shares. */
    const val CHANNEL_WECHAT = 1

    @Volatile
    private var pending: ShareListener? = null

    /**
     * Called by the code that sends a share request as it hands the request to WeChat: the
     * listener hears onShareStart and onSendShare now, and the outcome when [i] delivers it.
     */
    @JvmStatic
    fun register(listener: ShareListener?) {
        pending = listener
        listener?.onShareStart(CHANNEL_WECHAT)
        listener?.onSendShare(CHANNEL_WECHAT)
    }

    /**
     * Delivers the WeChat result code ([BaseResp.ErrCode]) to the waiting listener, on the main
     * thread, and forgets the listener.
     */
    @JvmStatic
    fun i(context: Context, code: Int) {
        val listener = pending ?: run {
            ShareLog.d(TAG, "share result $code with no waiting listener")
            return
        }
        pending = null
        Handler(Looper.getMainLooper()).post {
            when (code) {
                BaseResp.ErrCode.ERR_OK -> listener.onShareSuccess(CHANNEL_WECHAT)
                BaseResp.ErrCode.ERR_USER_CANCEL -> listener.onShareCancel(CHANNEL_WECHAT)
                else -> listener.onShareFailed(CHANNEL_WECHAT, IllegalStateException("WeChat share failed, code $code"))
            }
            listener.onShareFinish(CHANNEL_WECHAT)
        }
    }
}
