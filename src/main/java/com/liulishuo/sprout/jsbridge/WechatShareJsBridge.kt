/*
 * Exposes two script-callable methods that send requests to WxShare and report the outcome through
 * the bridge Callback. wechatShare wraps the asynchronous WxShare.share call in a Completable, so
 * success or failure reaches the script on the Android main thread. compositeImage passes the file
 * name and graph info to shareToWechat with a ShareCallback directly, so its results arrive on
 * whichever thread WxShare calls back on. ShareCallback converts the known WxShare exception types
 * into numeric Error codes and reports both success and cancellation as success.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.jsbridge.IWxShare.CompositeFailedException
import com.liulishuo.sprout.jsbridge.IWxShare.CompositeInvalidParamsException
import com.liulishuo.sprout.jsbridge.IWxShare.FileNotExistException
import com.liulishuo.sprout.jsbridge.IWxShare.InvalidParamsException
import com.liulishuo.sprout.jsbridge.IWxShare.WechatNoInstallException
import com.liulishuo.sprout.jsbridge.IWxShare.WechatShareFiledException
import com.liulishuo.sprout.jsbridge.IWxShare.WxShareCallback
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class WechatShareJsBridge(
    private val wxShare: WxShare
) : BaseSproutJsBridge() {
    companion object {
        /**
         * Log tag shared by this bridge's share logging.
         */
        const val GAME_SHARE_TAG = "WX_GAME_SHARE"
    }


    @JsMethod("wechatShare")
    fun wechatShare(param:WechatShareParam,callback: Callback) {
        SproutLog.i(GAME_SHARE_TAG, "on game call wechat share")
        // The wrapper is built before the Completable, so the stream's terminal events reuse the
        // same error-code translation as compositeImage.
        val callbackWrapper = ShareCallback(callback)
        Completable.create { emitter ->
            wxShare.share(param.scene, param.type, param.message, object : WxShareCallback {
                override fun onShareFail(error: Throwable) {
                    emitter.onError(error)
                }

                override fun onShareError(error: Throwable) {
                }

                override fun onShareSuccess() {
                    emitter.onComplete()
                }

                override fun onShareCancel() {
                }

            })
        }
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {
                    // Runs on the main thread, because the later observeOn decides the thread for
                    // everything downstream of it.
                    callbackWrapper.onShareSuccess()
                }, Consumer {
                    // Any Throwable passed to emitter.onError lands here and is mapped by
                    // ShareCallback.onShareFail.
                    callbackWrapper.onShareFail(it)
                })
    }

    @JsMethod("compositeImage")
    fun composeImage(param: CompositeImageParams, callback: Callback) {
        SproutLog.d("CompositeImageParams", param.graphInfo.toString())
        //to image
        wxShare.shareToWechat(param.fileName, param.graphInfo, ShareCallback(callback))

    }

    data class WechatShareParam(
            val scene: Int,
            val type: Int,
            val message: JsonObject
    ) : Validatable, SPKeepable {
        /**
         * Returns false only when message is a JSON null; an empty object still passes.
         */
        override fun isValidate(): Boolean {
            return !message.isJsonNull
        }

    }

    data class CompositeImageParams(
            val fileName: String,
            val graphInfo: JsonObject
    ) : Validatable, SPKeepable {
        /**
         * Returns false only when graphInfo is a JSON null.
         */
        override fun isValidate(): Boolean {
            return !graphInfo.isJsonNull
        }
    }


    /**
     * Translates WxShare outcomes into bridge Callback calls. Failures become fixed codes where
     * the exception type is known, and any other exception is wrapped by Error.from.
     */
    class ShareCallback(private val callback: Callback) : WxShareCallback {
        override fun onShareFail(error: Throwable) {
            // Share failures: invalid params map to 1001, a missing WeChat install to 2000, and a
            // failed share to 2001.
            callback.fail(
                    when (error) {
                        is InvalidParamsException -> Error.create(1001, "Invalid params ", null)
                        is WechatNoInstallException -> Error.create(2000, "Wechat not installed", null)
                        is WechatShareFiledException -> Error.create(2001, "Share to wechat failed with error", null)
                        else -> Error.from(error)
                    }

            )
        }

        override fun onShareError(error: Throwable) {
            // Composite errors: a missing file maps to 3000 and a failed composite to 3001.
            // Invalid composite params reuse 1001, so the script cannot tell them apart from
            // invalid share params by code.
            callback.fail(
                    when (error) {
                        is FileNotExistException -> Error.create(3000, "Required file is not existed", null)
                        is CompositeFailedException -> Error.create(3001, "Composite failed", null)
                        is CompositeInvalidParamsException -> Error.create(1001, "Invalid params", null)
                        else -> Error.from(error)
                    }
            )
        }

        override fun onShareSuccess() {
            callback.success()
        }

        override fun onShareCancel() {
            // A cancellation is reported as success, so the script receives no error when the user
            // backs out.
            callback.success()
        }

    }
}
