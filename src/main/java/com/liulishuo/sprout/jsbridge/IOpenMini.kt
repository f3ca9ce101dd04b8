/*
 * Declares opening a WeChat mini program by user name, path and type, reporting success or an
 * error through OpenMiniProgramCallback.
 */
package com.liulishuo.sprout.jsbridge

interface IOpenMini {
    interface OpenMiniProgramCallback {
        fun onError(error: Throwable)
        fun onSuccess()
    }

    /**
     * Open base of the three failures: WeChat missing, launch failed and invalid parameters.
     */
    open class OpenMiniProgramException(cause: Throwable? = null) : Exception(cause)
    class WechatNoInstallException(cause: Throwable? = null) : OpenMiniProgramException(cause)
    class OpenMiniProgramFailedException(cause: Throwable? = null) : OpenMiniProgramException(cause)
    class InvalidParamsException(cause: Throwable? = null) : OpenMiniProgramException(cause)

    fun openMiniProgram(
        userName: String?,
        path: String?,
        miniprogramType: Int,
        callback: OpenMiniProgramCallback
    )
}
