/*
 * Runs audio recording on top of LingoRecorder and reports its lifecycle through eventCallback.
 * startRecording builds a fresh recorder each time and, in the apply block, attaches four things
 * before starting it: a pass-through processor that streams raw chunks to dataFlowFunc, any
 * processors from the provider given earlier to setProcessorsProvider, an optional timer, and
 * callbacks for volume, stop and errors. The companion flag _recordingActive is shared by every
 * instance: startRecording sets it, and stop or the process-stop callback clears it. When
 * AECManager.isEnable is true at start, the recorder gets a different RecorderProperty and an
 * ApmRecorderListener.
 */
package com.liulishuo.sprout.instrument

import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.liulishuo.engzo.lingorecorder.processor.AudioProcessor
import com.liulishuo.engzo.lingorecorder.processor.TimerProcessor
import com.liulishuo.engzo.lingorecorder.recorder.exception.RecorderException
import com.liulishuo.engzo.lingorecorder.utils.RecorderProperty
import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.jsbridge.AECManager
import com.liulishuo.sprout.jsbridge.ApmRecorderListener
import com.liulishuo.sprout.utils.NumberUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import java.math.BigDecimal

class RecordManager : IRecorder {
    companion object {
        private const val TAG = "RecordManager"
        /**
         * Lives in the companion, so one flag is shared by all RecordManager instances; stop only
         * acts while it is true.
         */
        private var _recordingActive = false
    }

    override val eventCallback = IRecorder.EventCallback()
    private var lingoRecorder: LingoRecorder? = null
    /**
     * Written in the volume callback and read by getVolume, so it is volatile to make the latest
     * value visible across threads.
     */
    @Volatile
    private var volume: Float = 0f
    /**
     * Filled by the record-stop override and read afterwards by the process-stop override, which
     * reports it in seconds.
     */
    private var durationInMills = 0L
    /**
     * Invoked on every startRecording; a null builder or a null returned map adds no processors.
     */
    private var processorBuilder: (() -> Map<
        String, AudioProcessor
    >?)? = null

    override fun startRecording(timeout: Int) {
        SproutLog.d(TAG, "call RecorderStart")
        _recordingActive = true
        SproutLog.d(TAG, "create lingoRecorder enableSoftAEC = ${AECManager.isEnable}")
        // AECManager.isEnable is read once here, so toggling it affects only the next recording.
        lingoRecorder = LingoRecorder(if (AECManager.isEnable) RecorderProperty().py(320) else RecorderProperty()).apply {
            cE(false)
            if (AECManager.isEnable) {
                a(ApmRecorderListener())
            }

            a("wrap", WrapProcess())
            processorBuilder?.invoke()?.forEach { (k, v) ->
                a(k, v)
            }
            // timeout is multiplied by 1000, so 5 gives BigDecimal("5000") and 5000L; zero or
            // negative adds no timer, and the Int multiply wraps for values above 2147483.
            if (timeout > 0) {
                a("timer", TimerProcessor(BigDecimal((timeout * 1000).toString()).toLong()))
            }
            a(object : LingoRecorder.OnRecordStopListener {
                override fun a(error: Throwable?, stopResult: LingoRecorder.OnRecordStopListener.Result?) {
                    // Throws NullPointerException if no result is supplied.
                    val result = stopResult!!
                    durationInMills = result.durationInMills
                    // Logged at error level on every stop, even when error is null.
                    SproutLog.e(TAG, "durationInMills " + durationInMills, error)

                    // Only the recorder library's RecorderException shows a toast and tracks a
                    // recorderError action; other errors are just logged.
                    if (error is RecorderException) {
                        ToastUtil.showShort(
                            SproutApplication.instance,
                            "录音设备已被其他应用占用，请重启APP或设备，再次进入课堂~"
                        )
                        UmsHelper.trackAction("recorderError", mutableMapOf<String, String>())
                    }
                }
            })

            a(object : OnVolumeListener {
                override fun j(volumeLevel: Double) {
                    // volumeLevel is divided by 100, so 50.0 yields 0.5f, before it is stored and
                    // pushed to volumeFunc.
                    volume = NumberUtil.toFloat(volumeLevel / 100)
                    eventCallback.volumeFunc(volume)
                }
            })

            a(object : LingoRecorder.OnProcessStopListener {
                override fun a(error: Throwable?, processors: Map<String, AudioProcessor>?) {
                    SproutLog.i(TAG, "OnProcessStop")
                    if (error == null) {
                        try {
                            // Converts milliseconds to seconds, so 2500 reports 2.5f; an exception
                            // from onStopFunc is routed to errorFunc instead of propagating.
                            eventCallback.onStopFunc(durationInMills / 1000f)
                        } catch (e: Exception) {
                            eventCallback.errorFunc(IRecorder.RecorderException(e))
                            SproutLog.e(TAG, "Scorer error", e)
                        }
                    } else {
                        eventCallback.errorFunc(IRecorder.RecorderException(error))
                        SproutLog.e(TAG, "Scorer error", error)
                    }
                    // Cleared whether processing ended with or without an error.
                    _recordingActive = false
                }
            })

            // On failure onStartFunc is never called; the caller learns of it only through
            // RecorderNoStartException.
            if (start()) {
                SproutLog.d(TAG, "RecorderStart")
                eventCallback.onStartFunc()
            } else {
                eventCallback.errorFunc(IRecorder.RecorderNoStartException())
                SproutLog.d(TAG, "RecorderNoStart")
            }
        }
    }

    override fun setProcessorsProvider(builder: () -> Map<String, AudioProcessor>?) {
        processorBuilder = builder
    }

    override fun stop() {
        SproutLog.i(TAG, "stop ${_recordingActive}  " + lingoRecorder?.agi())
        if (_recordingActive.not()) {
            return
        }
        // Cleared before stopping so a repeated stop returns at the check above.
        _recordingActive = false
        lingoRecorder?.stop()
    }

    override fun getVolume(): Float {
        return volume
    }

    override fun isRecording(): Boolean {
        // Reports false when startRecording has never created a recorder.
        return lingoRecorder?.agi() ?: false
    }

    /**
     * Pass-through processor registered under "wrap": every chunk goes to dataFlowFunc unchanged,
     * and its lifecycle hooks do nothing.
     */
    private inner class WrapProcess : AudioProcessor {
        override fun A(bytes: ByteArray?, size: Int) {
            // Throws NullPointerException if a null chunk arrives.
            eventCallback.dataFlowFunc(bytes!!, size)
        }

        override fun start() {
        }

        override fun end() {
        }

        override fun release() {
        }

        override fun agf(): Boolean {
            return false
        }

    }

}
