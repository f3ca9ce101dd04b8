/*
 * Exposes "gotoWxMiniProgram" to script code. The script's parameters go to OpenMiniProgram, and
 * the OpenMineProgram wrapper turns that class's success or error callback into a bridge response.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sprout.SPKeepable

class OpenWxMiniProgramJsBridge(
        private val openMiniProgram: OpenMiniProgram
) : BaseSproutJsBridge() {
    @JsMethod("gotoWxMiniProgram")
    fun gotoWxMiniProgram(
            param: GotoWxMiniProgramParam,
            callback: Callback
    ) {
        openMiniProgram.openMiniProgram(param.userName, param.path, param.type, OpenMineProgram(callback))
    }

    class OpenMineProgram(private val callback: Callback) : IOpenMini.OpenMiniProgramCallback {
        override fun onSuccess() {
            callback.success()
        }

        /**
         * Known failures map to fixed codes: invalid params give 1001, WeChat not installed gives
         * 2000, and a failed launch gives 2002. Any other throwable is converted by
         * Error.fromThrowable.
         */
        override fun onError(it: Throwable) {
            callback.error(
                    when (it) {
                        is IOpenMini.InvalidParamsException -> Error.create(1001, "Invalid params", null)
                        is IOpenMini.WechatNoInstallException -> Error.create(2000, "Wechat not installed", null)
                        is IOpenMini.OpenMiniProgramFailedException -> Error.create(2002, "Go to wechat mini program failed", null)
                        else -> Error.fromThrowable(it)
                    }
            )
        }
    }

    /**
     * The fields are nullable so the script may omit them. OpenMiniProgram rejects a null or empty
     * userName or path.
     */
    data class GotoWxMiniProgramParam(val userName: String?, val path: String?, val type: Int) : SPKeepable
}
