/*
 * Declares text-to-speech generation, reporting file paths or a failure through
 * GenerateTTSCallback.
 */
package com.liulishuo.sprout.jsbridge

interface IGenerateTTS {

    interface GenerateTTSCallback {
        fun onError(error: Throwable)
        fun onSuccess(filePaths: List<String>)
    }

    /**
     * Open base, so one catch handles the request, busy and argument failures below.
     */
    open class GenerateTTSException(cause: Throwable? = null) : Exception(cause)
    class GenerateTTSRequestErrorException(cause: Throwable? = null): GenerateTTSException(cause)
    class GenerateTTSBusyException(cause: Throwable? = null): GenerateTTSException(cause)
    class GenerateTTSInvalidArgsException(cause: Throwable? = null): GenerateTTSException(cause)


    fun generateTTS(args: List<GenerateTTSBridge.TTSParam>, callback: GenerateTTSCallback)
}
