package com.liulishuo.sprout.instrument

import com.liulishuo.coherence.base.StubPostHead
import com.liulishuo.engzo.lingorecorder.processor.AudioProcessor

interface IRecorder {

    class EventCallback {
        var onStartFunc: () -> Unit = {}
        var onStopFunc: (Float) -> Unit = {}
        var volumeFunc: (Float) -> Unit = {}
        /**
         * Unlike the other defaults, which do nothing, an unassigned error handler prints the
         * stack trace.
         */
        var errorFunc: (Throwable) -> Unit = { e -> e.printStackTrace() }
        var dataFlowFunc: (ByteArray, Int) -> Unit = { _, _ -> }

        /**
         * 成功开始录音的回调，回调内容为空
         */
        fun assignOnStartFunc(func: () -> Unit) {
            onStartFunc = func
        }

        /**
         * 录音结束的回调
         */
        fun assignOnStopFunc(func: (Float) -> Unit) {
            onStopFunc = func
        }

        /**
         * 音量音节回调
         */
        fun assignVolumeFunc(func: (Float) -> Unit) {
            volumeFunc = func
        }

        /**
         * 录音异常的回调
         */
        fun assignErrorFunc(func: (Throwable) -> Unit) {
            errorFunc = func
        }

        /**
         * 音频数据回调
         */
        fun assignDataFlowFunc(func: (ByteArray, Int) -> Unit) {
            dataFlowFunc = func
        }
    }

    /** The handlers this recorder reports to. */
    val eventCallback: EventCallback

    /**
     * Runs the block with [eventCallback] as receiver, so each assignment replaces a handler on
     * that object.
     */
    fun configureCallback(listener: EventCallback.() -> Unit) = eventCallback.listener()

    /** Hands [eventCallback] to [listener], which sets the handlers it needs. */
    fun setListener(listener: (EventCallback) -> Unit) = listener(eventCallback)

    /** Starts recording; a positive [maxDurationSec] ends the recording after that many seconds. */
    fun startRecording(maxDurationSec: Int = -1)

    fun getVolume(): Float

    @StubPostHead
    fun stop()

    fun isRecording(): Boolean

    fun setProcessorsProvider(provider: () -> Map<String, AudioProcessor>?)


    /**
     * Busy and no-start failures both extend this, so one catch of RecorderException covers
     * either.
     */
    open class RecorderException(cause: Throwable? = null) : Exception(cause)
    class RecorderBusyException(cause: Throwable? = null) : RecorderException(cause)
    class RecorderNoStartException(cause: Throwable? = null) : RecorderException(cause)
}
