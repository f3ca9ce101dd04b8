// Stand-in for the maker's FFmpeg wrapper library (FFmpeg): no registry serves it, nor its native
// FFmpeg build. Written from the app's calls; muxing is done with Android's own
// MediaExtractor/MediaMuxer instead.
package com.liulishuo.ffmpeg

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * Puts the video track of one file and the audio track of another into a new MP4, without
 * re-encoding. The audio is cut where the video ends. The audio must already be in a codec MP4
 * can hold (e.g. AAC); a WAV/PCM track makes the mux fail.
 */
object FFmpeg {

    private const val TAG = "FFmpeg"

    /** Success. */
    private const val OK = 0

    /** Either input has no usable track. */
    private const val NO_TRACK = 1

    /** Reading, writing or muxing failed. */
    private const val FAILED = -1

    /**
     * Writes [outputPath] from the video of [videoPath] and the audio of [audioPath]. Returns 0 on
     * success; on failure a non-zero code, and no output file is left behind.
     */
    @JvmStatic
    fun mux(videoPath: String, audioPath: String, outputPath: String): Int {
        val result = try {
            muxTracks(videoPath, audioPath, outputPath)
        } catch (e: Exception) {
            Log.e(TAG, "mux failed", e)
            FAILED
        }
        if (result != OK) File(outputPath).delete()
        return result
    }

    private fun muxTracks(videoPath: String, audioPath: String, outputPath: String): Int {
        val video = MediaExtractor()
        val audio = MediaExtractor()
        var muxer: MediaMuxer? = null
        var started = false
        try {
            video.setDataSource(videoPath)
            audio.setDataSource(audioPath)
            val videoTrack = findTrack(video, "video/")
            val audioTrack = findTrack(audio, "audio/")
            if (videoTrack < 0 || audioTrack < 0) return NO_TRACK
            val videoFormat = video.getTrackFormat(videoTrack)
            val audioFormat = audio.getTrackFormat(audioTrack)
            File(outputPath).parentFile?.mkdirs()
            val out = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = out
            val outVideo = out.addTrack(videoFormat)
            val outAudio = out.addTrack(audioFormat)
            out.start()
            started = true
            video.selectTrack(videoTrack)
            audio.selectTrack(audioTrack)
            val lastVideoUs = copy(video, out, outVideo, maxInputSize(videoFormat), Long.MAX_VALUE)
            val videoEndUs = if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
                videoFormat.getLong(MediaFormat.KEY_DURATION)
            } else lastVideoUs
            copy(audio, out, outAudio, maxInputSize(audioFormat), videoEndUs)
            started = false
            out.stop()
            return OK
        } finally {
            try {
                if (started) muxer?.stop()
            } catch (ignored: Exception) {
            }
            try {
                muxer?.release()
            } catch (ignored: Exception) {
            }
            video.release()
            audio.release()
        }
    }

    private fun findTrack(extractor: MediaExtractor, mimePrefix: String): Int {
        for (i in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith(mimePrefix)) return i
        }
        return -1
    }

    private fun maxInputSize(format: MediaFormat): Int =
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            maxOf(format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE), 64 * 1024)
        } else 1024 * 1024

    /** Copies samples up to [endUs]; returns the time of the last sample copied. */
    private fun copy(
        extractor: MediaExtractor,
        muxer: MediaMuxer,
        track: Int,
        bufferSize: Int,
        endUs: Long
    ): Long {
        val buffer = ByteBuffer.allocate(bufferSize)
        val info = MediaCodec.BufferInfo()
        var lastUs = 0L
        while (true) {
            buffer.clear()
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            val timeUs = extractor.sampleTime
            if (timeUs > endUs) break
            val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                MediaCodec.BUFFER_FLAG_KEY_FRAME
            } else 0
            info.set(0, size, timeUs, flags)
            muxer.writeSampleData(track, buffer, info)
            lastUs = timeUs
            extractor.advance()
        }
        return lastUs
    }
}
