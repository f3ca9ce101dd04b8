package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sprout.SPKeepable

/**
 * A JsBridge that turns texts into speech audio files through an [IGenerateTTS] and hands the
 * page the paths of the files. Failures use the codes the app's bridges give the same cases
 * (see [ParentalGateJsBridge]): 1000 while a call is in progress, [Error.INVALID_PARAMS] for
 * invalid arguments; a failed request goes as its throwable.
 */
class GenerateTTSBridge(private val tts: IGenerateTTS) : BaseSproutJsBridge() {

    class GenerateCallback(private val callback: Callback) : IGenerateTTS.GenerateTTSCallback {
        override fun onSuccess(filePaths: List<String>) {
            callback.success(JsonObject().apply {
                add("filePaths", JsonArray().apply { filePaths.forEach { add(it) } })
            })
        }

        override fun onError(error: Throwable) {
            callback.failure(
                when (error) {
                    is IGenerateTTS.GenerateTTSBusyException -> Error.create(1000, "Function call in progress", null)
                    is IGenerateTTS.GenerateTTSInvalidArgsException -> Error.create(Error.INVALID_PARAMS, "Invalid args", null)
                    else -> Error.fromThrowable(error)
                }
            )
        }
    }

    @JsMethod("generateTTS")
    fun generate(param: GenerateTTSParam, callback: Callback) {
        tts.generateTTS(param.args, GenerateCallback(callback))
    }

    data class GenerateTTSParam(
        val args: List<TTSParam>
    ) : SPKeepable

    /** One text to be spoken into one audio file. */
    data class TTSParam(
        val text: String
    ) : SPKeepable
}
