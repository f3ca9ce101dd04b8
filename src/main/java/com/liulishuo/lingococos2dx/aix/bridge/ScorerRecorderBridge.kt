package com.liulishuo.lingococos2dx.aix.bridge

import android.annotation.SuppressLint
import com.liulishuo.lingococos2dx.CocosLog
import com.liulishuo.lingococos2dx.aix.AixEventHandler
import com.liulishuo.lingococos2dx.aix.utils.NativeCall
import com.liulishuo.lingococos2dx.jni_utils.JniBundle
import io.reactivex.Completable
import kotlin.jvm.JvmStatic

/**
 * Wraps an IScorerRecorder, forwards every interface call to it and passes its callbacks on to the
 * native side as named callbacks.
 */
@NativeCall
class ScorerRecorderBridge(
        private val scorerRecorder: IScorerRecorder
) : BaseCocosBridge(), IScorerRecorder {

    /**
     * Runs once per bridge. The recorder is registered with AixEventHandler and given a listener
     * that relays each event to native code.
     */
    init {
        AixEventHandler.addScorerRecorder(scorerRecorder)
        scorerRecorder.setListener(object : IScorerRecorder.RecorderCallback {
            override fun onPartialResult(output: String) {
                CocosLog.i(TAG, "onRealtimeOutput: $output")
                jniFlow("RealTimeOutputCallback", output)
            }

            override fun onStopped() {
                CocosLog.i(TAG, "onRecorderStart")
                jniCallbackSuccess("start")
            }

            override fun onFinalResult(result: String) {
                CocosLog.i(TAG, "onRecorderStop. result: $result")
                jniFlow("FinalResultCallback", result)
            }

            override fun onError(errCode: Int, msg: String) {
                CocosLog.i(TAG, "onRecorderError: $errCode $msg")
                // Errors reach native code as a bundle with "code" and "msg" keys, not as a plain
                // string.
                jniFlow("ErrorCallback", JniBundle.of("code" to errCode, "msg" to msg))
            }
        })
    }

    override fun start(modelFileName: String, scorerMeta: String, audioCollectionMedta: String) {
        scorerRecorder.start(modelFileName, scorerMeta, audioCollectionMedta)
    }

    @NativeCall
    fun setInputTypeNative(inputTypeIndex:Int) {
        // The index is an InputType ordinal, so native code must keep the same enum order. An
        // index out of range throws ArrayIndexOutOfBoundsException.
        setInputType(IScorerRecorder.InputType.values()[inputTypeIndex])
    }

    @SuppressLint("CheckResult")
    fun initNativeCall() {
        // The disposable is dropped. The result goes to native code only through the
        // "initNativeCall" callbacks: code 0 on success, or -1 with the exception message ("" if
        // it has none).
        init()
                .subscribe({
                    jniCallbackSuccess("initNativeCall", JniBundle.of("code" to 0, "msg" to ""))
                }, {
                    jniCallbackFail("initNativeCall", JniBundle.of("code" to -1, "msg" to (it.message ?: "")))
                })
    }

    override fun setAutoCuttingConfig(config: String) {
        scorerRecorder.setAutoCuttingConfig(config)
    }

    override fun autoCuttingConfig(): String {
        return scorerRecorder.autoCuttingConfig()
    }

    override fun init(): Completable {
        return scorerRecorder.init()
    }

    override fun setMaxRecordDuration(duration: Int) {
        scorerRecorder.setMaxRecordDuration(duration)
    }

    override fun maxRecordDuration(): Int {
        return scorerRecorder.maxRecordDuration()
    }

    override fun pause() {
        scorerRecorder.pause()
    }

    override fun resume() {
        scorerRecorder.resume()
    }

    override fun setInputType(inputType: IScorerRecorder.InputType) {
        scorerRecorder.setInputType(inputType)
    }

    override fun setListener(callback: IScorerRecorder.RecorderCallback) {
        scorerRecorder.setListener(callback)
    }

    override fun stop() {
        scorerRecorder.stop()
    }

    override fun voiceRecordVolume(): Float {
        return scorerRecorder.voiceRecordVolume()
    }

    companion object {

        private const val TAG = "ScorerRecorderBridge"

        @JvmStatic
        fun create(): ScorerRecorderBridge {
            CocosLog.i(TAG, "ScorerRecorderBridge-create")
            // Throws NullPointerException if no factory instance is installed before create() is
            // called.
            return ScorerRecorderBridge(IScorerRecorder.Factory.instance!!.create())
        }
    }
}
