// Stand-in for the maker's recorder library (LingoRecorder): no registry serves it.
// Written from the app's calls, which keep the library's short member names. It really records
// through android.media.AudioRecord and feeds each chunk to the registered processors.
package com.liulishuo.engzo.lingorecorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.liulishuo.engzo.lingorecorder.processor.AudioProcessor
import com.liulishuo.engzo.lingorecorder.recorder.exception.RecorderException
import com.liulishuo.engzo.lingorecorder.utils.RecorderProperty
import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Records PCM from the microphone in the format of [property] on a thread of its own.
 *
 * Each chunk goes first through the [OnRecordListener] (which may return changed samples), then
 * to every processor in the order added; the level goes to the [OnVolumeListener]. The recording
 * ends on [stop], when a processor's `agf()` answers true, or on an error. Then the
 * [OnRecordStopListener] gets the duration, the processors are ended and released, and the
 * [OnProcessStopListener] gets them. Volume and stop callbacks run on the main thread, in that
 * order; the [OnRecordListener] runs on the recording thread.
 */
class LingoRecorder(private val property: RecorderProperty) {

    /** Sees the raw audio on the recording thread. */
    interface OnRecordListener {
        fun onStart()

        /** Gets each chunk before the processors and returns the bytes they should get. */
        fun C(bytes: ByteArray, size: Int): ByteArray

        /** Called when recording has ended, with the error that ended it, if any. */
        fun l(e: Throwable?)
    }

    /** Told when the microphone has stopped. */
    interface OnRecordStopListener {
        fun a(error: Throwable?, stopResult: Result?)

        /** What was recorded: [durationInMills] is the length of the audio in milliseconds. */
        class Result(val durationInMills: Long)
    }

    /** Told when every processor has been ended and released. */
    interface OnProcessStopListener {
        fun a(error: Throwable?, processors: Map<String, AudioProcessor>?)
    }

    private val processors = LinkedHashMap<String, AudioProcessor>()
    private var recordListener: OnRecordListener? = null
    private var recordStopListener: OnRecordStopListener? = null
    private var processStopListener: OnProcessStopListener? = null
    private var volumeListener: OnVolumeListener? = null
    private var debugLog = false
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var recording = false

    @Volatile
    private var stopRequested = false

    /** Turns logging of every chunk on or off (off by default). */
    fun cE(enabled: Boolean) {
        debugLog = enabled
    }

    fun a(listener: OnRecordListener?) {
        recordListener = listener
    }

    /** Adds a processor under [id]; an earlier one with the same id is replaced. */
    fun a(id: String, processor: AudioProcessor) {
        processors[id] = processor
    }

    fun a(listener: OnRecordStopListener?) {
        recordStopListener = listener
    }

    fun a(listener: OnVolumeListener?) {
        volumeListener = listener
    }

    fun a(listener: OnProcessStopListener?) {
        processStopListener = listener
    }

    /** True from [start] until the processors have been released. */
    fun agi(): Boolean = recording

    /**
     * Starts recording on a new thread. Returns false when a recording is already running;
     * failures to open the microphone reach the stop listeners as a [RecorderException].
     */
    @Synchronized
    fun start(): Boolean {
        if (recording) return false
        recording = true
        stopRequested = false
        val snapshot = LinkedHashMap(processors)
        Thread({ record(snapshot) }, "LingoRecorder").start()
        return true
    }

    /** Asks the recording thread to finish; the stop listeners are called when it has. */
    fun stop() {
        stopRequested = true
    }

    private fun record(processors: Map<String, AudioProcessor>) {
        var error: Throwable? = null
        var bytesRead = 0L
        var audioRecord: AudioRecord? = null
        val listener = recordListener
        try {
            processors.values.forEach { it.start() }
            audioRecord = openMicrophone()
            listener?.onStart()
            val chunk = ByteArray(property.bufferSize.coerceAtLeast(2))
            while (!stopRequested) {
                val read = audioRecord.read(chunk, 0, chunk.size)
                if (read < 0) throw RecorderException("AudioRecord.read failed: $read")
                if (read == 0) continue
                bytesRead += read
                val data = listener?.C(chunk, read) ?: chunk
                val size = minOf(read, data.size)
                if (debugLog) Log.d(TAG, "chunk of $size bytes")
                var finished = false
                for (processor in processors.values) {
                    processor.A(data, size)
                    if (processor.agf()) {
                        finished = true
                        break
                    }
                }
                postVolume(level(data, size))
                if (finished) break
            }
        } catch (t: Throwable) {
            error = t
            Log.e(TAG, "recording failed", t)
        } finally {
            audioRecord?.let {
                try {
                    it.stop()
                } catch (ignored: IllegalStateException) {
                }
                it.release()
            }
        }
        try {
            listener?.l(error)
        } catch (t: Throwable) {
            Log.e(TAG, "record listener failed", t)
        }
        val bytesPerSecond = property.bytesPerSecond()
        val duration = if (bytesPerSecond > 0) bytesRead * 1000 / bytesPerSecond else 0L
        val recordError = error
        mainHandler.post { recordStopListener?.a(recordError, OnRecordStopListener.Result(duration)) }

        var processError: Throwable? = error
        for (processor in processors.values) {
            try {
                processor.end()
            } catch (t: Throwable) {
                if (processError == null) processError = t
            }
        }
        for (processor in processors.values) {
            try {
                processor.release()
            } catch (t: Throwable) {
                if (processError == null) processError = t
            }
        }
        val finalError = processError
        recording = false
        mainHandler.post { processStopListener?.a(finalError, processors) }
    }

    @SuppressLint("MissingPermission")
    private fun openMicrophone(): AudioRecord {
        val channelConfig = if (property.channels == 2) AudioFormat.CHANNEL_IN_STEREO
        else AudioFormat.CHANNEL_IN_MONO
        val encoding = if (property.bitsPerSample == 8) AudioFormat.ENCODING_PCM_8BIT
        else AudioFormat.ENCODING_PCM_16BIT
        val minBuffer = AudioRecord.getMinBufferSize(property.sampleRate, channelConfig, encoding)
        val bufferSize = maxOf(minBuffer, property.bufferSize * 2)
        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, property.sampleRate, channelConfig, encoding, bufferSize
            )
        } catch (e: Exception) {
            throw RecorderException("cannot open the microphone", e)
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw RecorderException("the microphone is not available")
        }
        try {
            record.startRecording()
        } catch (e: IllegalStateException) {
            record.release()
            throw RecorderException("cannot start recording", e)
        }
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record.release()
            throw RecorderException("the microphone is used by another app")
        }
        return record
    }

    private fun postVolume(level: Double) {
        val listener = volumeListener ?: return
        mainHandler.post { listener.j(level) }
    }

    /** The chunk's RMS level in dBFS plus 90, clamped to 0..90. */
    private fun level(data: ByteArray, size: Int): Double {
        var sum = 0.0
        var count = 0
        if (property.bitsPerSample == 8) {
            for (i in 0 until size) {
                val sample = ((data[i].toInt() and 0xff) - 128) * 256.0
                sum += sample * sample
                count++
            }
        } else {
            var i = 0
            while (i + 1 < size) {
                val sample = ((data[i].toInt() and 0xff) or (data[i + 1].toInt() shl 8)).toShort().toDouble()
                sum += sample * sample
                count++
                i += 2
            }
        }
        if (count == 0) return 0.0
        val rms = sqrt(sum / count)
        if (rms < 1.0) return 0.0
        return (20 * log10(rms / 32768.0) + 90).coerceIn(0.0, 90.0)
    }

    private companion object {
        const val TAG = "LingoRecorder"
    }
}
