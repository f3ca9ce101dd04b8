/*
 * Declares an audio recorder for a scorer, fed either by the microphone or by PCM supplied from
 * outside. Instances come from a Factory kept in a companion slot, which stays null until
 * setFactory runs. init signals readiness through a Completable, start, pause, resume and stop
 * drive recording, and results flow back through one RecorderCallback.
 */
package com.liulishuo.lingococos2dx.aix.bridge

import io.reactivex.Completable

/**
 * Scorer录音机
 */
interface IScorerRecorder {
    /**
     * 录音机布局为Mic还是OutSourcePCM
     */
    enum class InputType {
        MIC,
        OutSourcePCM
    }

    /**
     * 工厂方法的缓存
     */
    interface Factory {
        companion object {
            /**
             * One process-wide slot: each setFactory call overwrites it, and passing null clears
             * it.
             */
            private var factory: Factory? = null


            /**
             * 注册工厂方法的缓存，供对象创建的时候使用；
             */
            fun setFactory(factory: Factory?) {
                // The qualifier selects the companion property, because the bare name refers to
                // the read-only parameter.
                IScorerRecorder.Factory.factory = factory
            }

            /**
             * 获取工厂方法的缓存
             */
            fun getFactory(): Factory? {
                return factory
            }
        }

        /**
         * 内部创建
         */
        fun create(): IScorerRecorder
    }


    fun init(): Completable
    fun setListener(callback: RecorderCallback)
    fun start(modelFileName: String, scorerMeta: String, audioCollectionMedta: String)
    fun pause()
    fun resume()
    fun stop()

    /**
     * 录音截取模式的json配置
     * 截取模式包括：
     * 0: 开启VAD功能，在检测到语音起点的能量门限(voiceBeginThreshold)后持续录音，录音的结果不会截取掉末尾静音时长。
     * 1: 开启VAD功能，在检测到语音起点的能量门限(voiceBeginThreshold)后持续录音，在检测到语音结束的阈值(voiceEndThreshold)后，再持续录制endMaxTime seconds。录音的结果不会截取掉末尾静音时长，录音结果的末尾会多出一部分音频，最大为endMaxTime seconds。
     * 2: 开启VAD功能，在检测到语音起点的能量门限(voiceBeginThreshold)后，根据语音端点后的静音阈值(voiceEndThreshold)，在trimTailRatio范围内截取掉静音时长。
     * 3: 使用截取模式2
     */
    fun autoCuttingConfig(): String

    /**
     * 配置录音截取模式，格式同 autoCuttingConfig
     */
    fun setAutoCuttingConfig(config: String)

    /**
     * 当前录音模式下的录音最大时长
     */
    fun maxRecordDuration(): Int

    /**
     * 配置当前录音模式下的录音最大时长
     */
    fun setMaxRecordDuration(duration: Int)

    fun voiceRecordVolume(): Float

    /**
     * 用于设定录音机数据来源，是麦克风录制还是音频外录方式
     */
    abstract fun setInputType(inputType: InputType)

    interface RecorderCallback {
        fun onPartialResult(result: String)
        fun onFinalResult(result: String)
        // Errors arrive as a numeric code plus a message, not as an exception.
        fun onError(code: Int, message: String)

        /**
         * 录音结束回调
         */
        fun onStopped()
    }

}
