// Stand-in for the Zego AVKit media player: the SDK ships as a copied jar with native libraries and
// no registry serves it. Written from the app's callers, not from the vendor's code. It decodes and
// outputs nothing: it keeps the player's state and a playback clock and reports the events.
package com.zego.zegoavkit2

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File

/**
 * One media player of the engine (the app plays background audio and the lesson videos with it).
 * The stand-in plays silently: [start], [pause], [resume], [stop] and [seekTo] move its state and a
 * clock, and the event callback set at delivery time is told, on the main thread. The length of a
 * local file is read from its metadata; when it is known and the track does not repeat,
 * onPlayEnd is reported once the clock reaches it. No video frame is produced.
 */
class ZegoMediaPlayer {

    private enum class State { IDLE, PLAYING, PAUSED }

    @Volatile private var eventCallback: IZegoMediaPlayerWithIndexCallback? = null
    @Volatile private var videoCallback: IZegoMediaPlayerVideoPlayWithIndexCallback? = null
    private var videoFormat = 0
    private var playerType = 0
    private var playerIndex = 0

    private var path: String? = null
    private var repeat = false
    private var state = State.IDLE
    private var volume = 100
    private var mutedLocal = false

    /** Length of the track in ms; 0 when unknown. */
    private var length = 0L
    /** Position in ms at [markTime] (uptime ms). */
    private var positionAtMark = 0L
    private var markTime = 0L

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val endToken = Any()

    /** Playback position in ms. */
    val currentDuration: Long
        get() = synchronized(this) { position() }

    /** Length of the current track in ms; 0 when unknown. */
    val duration: Long
        get() = synchronized(this) { length }

    fun init(playerType: Int, playerIndex: Int) {
        synchronized(this) {
            this.playerType = playerType
            this.playerIndex = playerIndex
        }
    }

    /** Releases the player: playback stops without an event. */
    fun uninit() {
        synchronized(this) {
            handler.removeCallbacksAndMessages(endToken)
            state = State.IDLE
            path = null
            length = 0
            positionAtMark = 0
        }
    }

    fun setEventWithIndexCallback(callback: IZegoMediaPlayerWithIndexCallback?) {
        eventCallback = callback
    }

    /** Sets the receiver of decoded frames and their pixel [format]; no frame is ever decoded. */
    fun setVideoPlayWithIndexCallback(callback: IZegoMediaPlayerVideoPlayWithIndexCallback?, format: Int) {
        videoCallback = callback
        videoFormat = format
    }

    /** Starts [path] from the beginning; [repeat] plays it in a loop. */
    fun start(path: String, repeat: Boolean) {
        val trackLength = lengthOf(path)
        synchronized(this) {
            this.path = path
            this.repeat = repeat
            length = trackLength
            positionAtMark = 0
            markTime = SystemClock.uptimeMillis()
            state = State.PLAYING
            scheduleEnd()
        }
        emit { it.onLoadComplete(playerIndex) }
        emit { it.onPlayStart(playerIndex) }
    }

    fun pause() {
        synchronized(this) {
            if (state != State.PLAYING) return
            positionAtMark = position()
            state = State.PAUSED
            handler.removeCallbacksAndMessages(endToken)
        }
        emit { it.onPlayPause(playerIndex) }
    }

    fun resume() {
        synchronized(this) {
            if (state != State.PAUSED) return
            markTime = SystemClock.uptimeMillis()
            state = State.PLAYING
            scheduleEnd()
        }
        emit { it.onPlayResume(playerIndex) }
    }

    fun stop() {
        synchronized(this) {
            if (state == State.IDLE) return
            handler.removeCallbacksAndMessages(endToken)
            state = State.IDLE
            positionAtMark = 0
        }
        emit { it.onPlayStop(playerIndex) }
    }

    /** Moves the clock to [millisecond] (within the track when its length is known). */
    fun seekTo(millisecond: Long) {
        val target: Long
        synchronized(this) {
            target = if (length > 0) millisecond.coerceIn(0, length) else millisecond.coerceAtLeast(0)
            if (state != State.IDLE) {
                positionAtMark = target
                markTime = SystemClock.uptimeMillis()
                handler.removeCallbacksAndMessages(endToken)
                scheduleEnd()
            }
        }
        emit { it.onSeekComplete(0, target, playerIndex) }
    }

    /** Mutes the local output; there is none, so it is only kept. */
    fun muteLocal(mute: Boolean) {
        mutedLocal = mute
    }

    /** Volume 0 to 100; kept. */
    fun setVolume(volume: Int) {
        this.volume = volume.coerceIn(0, 100)
    }

    private fun position(): Long = when (state) {
        State.IDLE -> 0
        State.PAUSED -> positionAtMark
        State.PLAYING -> {
            val now = positionAtMark + (SystemClock.uptimeMillis() - markTime)
            if (length > 0) minOf(now, length) else now
        }
    }

    /** Posts the end of the track; called with the lock held while playing. */
    private fun scheduleEnd() {
        if (length <= 0 || state != State.PLAYING) return
        val left = (length - position()).coerceAtLeast(0)
        handler.postAtTime({ reachEnd() }, endToken, SystemClock.uptimeMillis() + left)
    }

    private fun reachEnd() {
        synchronized(this) {
            if (state != State.PLAYING) return
            if (repeat) {
                positionAtMark = 0
                markTime = SystemClock.uptimeMillis()
                scheduleEnd()
                return
            }
            state = State.IDLE
            positionAtMark = 0
        }
        emit { it.onPlayEnd(playerIndex) }
    }

    private fun emit(event: (IZegoMediaPlayerWithIndexCallback) -> Unit) {
        handler.post { eventCallback?.let(event) }
    }

    /** Length in ms of a local media file from its metadata; 0 for anything else. */
    private fun lengthOf(path: String): Long {
        if (!File(path).isFile) return 0
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
        } catch (e: Exception) {
            0
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }
}
