/*
 * Turns audio chunks supplied from outside into a recording session: the chunks go through a
 * duration timer and a map of audio processors. The constructor starts a HandlerThread and uses
 * ThreadStub to make threadRecorder and threadConsumer, which pass calls on to this object through
 * that thread's looper. startRecording builds the processors and clears isStop. Chunks from
 * getAudioConsumer are cloned and then consumed on the worker thread. stop ends and releases the
 * processors and reports the elapsed seconds. The volatile isStop flag is read on both the
 * caller's thread and the worker thread to decide whether chunks are still taken.
 */
package com.liulishuo.sprout.aix.binding

import android.os.HandlerThread
import com.liulishuo.coherence.base.StubPostHead
import com.liulishuo.coherence.handler.ThreadStub
import com.liulishuo.engzo.lingorecorder.processor.AudioProcessor
import com.liulishuo.engzo.lingorecorder.utils.RecorderProperty
import com.liulishuo.lingococos2dx.aix.media.AudioSourceInfo
import com.liulishuo.lingococos2dx.aix.media.IAudioByteConsumer
import com.liulishuo.lingococos2dx.aix.utils.closableref.CloseableReference
import com.liulishuo.sprout.instrument.IRecorder
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.toBytes

class OutSourceAudioRecorder : IAudioByteConsumer,
    IRecorder {
    companion object {
        private const val TAG = "OutAudioRecorder"
    }

    /**
     * Assigned only in startRecording; stop and consume return early while isStop is true, so they
     * never read it before a successful start.
     */
    private lateinit var processors: Map<String, AudioProcessor>
    var volumeProvider: (() -> Float)? = null
    var processorBuilder: (() -> Map<String, AudioProcessor>?)? = null

    override val eventCallback = IRecorder.EventCallback()
    private var timerProcessor: TimerProcessor? = null
    /**
     * Replaced only by a positive startRecording argument, so startRecording(0) keeps the previous
     * limit.
     */
    private var maxDurationSec = 30000
    @Volatile
    private var isStop: Boolean = true
    @Volatile
    private var chunkCount: Int = 0

    @Volatile
    private var workerThread: HandlerThread? = null
    val threadRecorder: IRecorder
    private val threadConsumer: IAudioByteConsumer

    init {
        val thread = HandlerThread("OutAudioRecorder")
        workerThread = thread
        thread.start()
        val loop = thread.looper
        val otherThreadRecorder = ThreadStub.createInterface(IRecorder::class.java, loop, this)
        // isRecording and getVolume answer directly; all other calls go through the worker thread
        threadRecorder = object : IRecorder {
            override fun isRecording(): Boolean {
                return this@OutSourceAudioRecorder.isRecording()
            }

            override fun getVolume(): Float {
                return this@OutSourceAudioRecorder.getVolume()
            }

            override fun setListener(listener: (IRecorder.EventCallback) -> Unit) {
                otherThreadRecorder.setListener(listener)
            }

            override val eventCallback: IRecorder.EventCallback
                get() = otherThreadRecorder.eventCallback

            override fun startRecording(maxDurationSec: Int) {
                otherThreadRecorder.startRecording(maxDurationSec)
            }

            @StubPostHead
            override fun stop() {
                otherThreadRecorder.stop()
            }

            override fun setProcessorsProvider(provider: () -> Map<String, AudioProcessor>?) {
                otherThreadRecorder.setProcessorsProvider(provider)
            }
        }
        threadConsumer = ThreadStub.createInterface(IAudioByteConsumer::class.java, loop, this)
    }

    override fun startRecording(maxDurationSec: Int) {
        try {
            eventCallback.onStartFunc.invoke()
            // Cleared so that the first chunk of the new session builds a timer from that chunk's
            // audio format.
            timerProcessor = null
            if (maxDurationSec > 0) {
                this.maxDurationSec = maxDurationSec
            }
            // Throws if no provider was set; the catch below reports it through errorFunc and
            // isStop stays true, so the recorder remains stopped.
            processors = processorBuilder!!.invoke() ?: emptyMap()
            SproutLog.i(TAG, "start")
            processors.run {
                forEach {
                    SproutLog.i(TAG, "start processor ${it.key}")
                    it.value.start()
                }
            }
            chunkCount = 0
            isStop = false
            SproutLog.i(TAG, "start succeed")
        } catch (e: Exception) {
            SproutLog.e(TAG, "start error", e)
            eventCallback.errorFunc.invoke(e)
        }
    }

    override fun stop() {
        // Makes repeated stops, including the automatic stops inside consume, a no-op after the
        // first.
        if (isStop) return
        SproutLog.i(TAG, "stop recorder $chunkCount")
        // Falls back to the full limit as a float when no chunk ever arrived; otherwise the
        // timer's elapsed time replaces it, e.g. 4500 ms gives 4.5.
        var timerDuration = maxDurationSec / 1.0f
        try {
            // Every processor is ended before any is released.
            processors.run {
                forEach {
                    it.value.end()
                    SproutLog.i(TAG, "stop processor ${it.key}")
                }
                forEach {
                    it.value.release()
                }
            }
            timerProcessor?.run {
                end()
                timerDuration = elapsedMillis / 1000.0f
            }
            SproutLog.i(TAG, "stop recorder success")
        } catch (e: Exception) {
            SproutLog.e(TAG, "stop error", e)
        } finally {
            SproutLog.i(TAG, "stop recorder onStopFunc $timerDuration")
            eventCallback.onStopFunc.invoke(timerDuration)
            isStop = true
        }
    }

    override fun getVolume(): Float {
        return volumeProvider?.invoke() ?: 0f
    }

    override fun consume(sourceInfo: CloseableReference<AudioSourceInfo>) {
        if (isStop) {
            // Each reference passed in is closed on every path, including when it is dropped.
            sourceInfo.close()
            return
        }
        chunkCount++
        val info = sourceInfo.get()
        // The data is copied out before the reference is closed, because the bytes are used after
        // the close.
        val bytes = info.data.toBytes()!!
        sourceInfo.close()

        if (timerProcessor == null) {
            var property = RecorderProperty().apply {
                px(info.sampleRate)
                pw(info.channels)
                pv(info.bitsPerSample)
            }
            // The limit is given in milliseconds, e.g. maxDurationSec 30 gives 30000.
            timerProcessor = TimerProcessor(property, maxDurationSec * 1000L)
        }

        timerProcessor?.run {
            // When the timer's agf() is true, the session stops and this chunk reaches neither
            // dataFlowFunc nor the processors.
            if (agf()) {
                SproutLog.i(TAG, "stop from score auto")
                stop()
                return
            }
            A(bytes, bytes.size)
        }
        eventCallback.dataFlowFunc.invoke(bytes, bytes.size)
        processors.forEach {
            // A stop raised by one processor returns at once, so the remaining processors never
            // see this chunk.
            if (it.value.agf()) {
                SproutLog.i(TAG, "stop from score auto")
                stop()
                return
            }
            it.value.A(bytes, bytes.size)
        }
    }

    fun release() {
        // quitSafely lets messages already queued on the worker looper run before it exits.
        workerThread?.quitSafely()
    }

    fun getAudioConsumer(): IAudioByteConsumer {
        return object : IAudioByteConsumer {
            override fun consume(sourceInfo: CloseableReference<AudioSourceInfo>) {
                if (!isStop) {
                    // The clone keeps the data alive after the close below; the worker's consume
                    // closes the clone. isStop is checked again on the worker thread.
                    threadConsumer.consume(sourceInfo.clone())
                }
                sourceInfo.close()
            }
        }
    }

    /**
     * True between a successful start and the following stop.
     */
    override fun isRecording(): Boolean {
        return !isStop
    }

    override fun setProcessorsProvider(provider: () -> Map<String, AudioProcessor>?) {
        processorBuilder = provider
    }
}
