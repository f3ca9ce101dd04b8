/*
 * Puts one LingoVideoPlayer, created only when first needed, behind the game's local player
 * bridge, and runs every player call on the main thread through onMain. requirePlayer builds that
 * player and applies the loop, volume and mute settings to it, so settings made before any
 * playback still take effect. A single Player.EventListener passes player events to all registered
 * listeners. playRange adds a runnable that checks the position every 50 ms and pauses at the
 * range end. release drops the player and every listener, and a later call builds a new player.
 */
package com.liulishuo.sprout.aix.binding

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.lingococos2dx.aix.media.IAudioDataConsumer
import com.liulishuo.lingococos2dx.aix.media.IMediaSource
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.sprout.utils.SproutLog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The local video/audio player the game's scripts drive (AIX lessons and the game's audio
 * bridge): plays a file or URL through [LingoVideoPlayer] and reports start, pause, stop, finish
 * and errors to the listeners the bridges register. Decoded frames are not handed to the engine's
 * GL textures here, so [getAudioSource] and [getVideoSource] answer null.
 *
 * All player calls run on the main thread, as the player requires. [soundIsOnSpeaker] is kept
 * for the factory's callers; the output route is left to the system.
 */
open class LingoVideoPlayerLocal(
    private val context: Context,
    private val enableSound: Boolean = true,
    private val soundIsOnSpeaker: Boolean = false,
    private val autoPlay: Boolean = false
) : IVideoPlayerLocal {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Callbacks may be added or removed from any thread while events are delivered on the main
     * thread, and a listener that removes itself mid-event does not break the loop.
     */
    private val listeners = CopyOnWriteArrayList<IVideoPlayerLocal.EventCallback>()
    private var player: LingoVideoPlayer? = null
    private var volume = 1f
    /**
     * When enableSound is false, playback starts muted; volume keeps the level to restore on
     * unmute.
     */
    private var muted = !enableSound
    /**
     * -1 means no range end; rangeCheck acts only while this is zero or more.
     */
    private var rangeEndMs: Long = -1
    /**
     * playRange refuses to seek until something has been preloaded.
     */
    private var preloaded: Uri? = null

    /** Play again from the start when the end is reached. */
    var loop: Boolean = false
        /**
         * Renamed so the property setter does not clash with the setLoop override, which has the
         * same JVM signature.
         */
        @JvmName("assignLoop")
        set(value) {
            field = value
            // If no player exists yet, requirePlayer applies the loop setting when it builds one.
            onMain { player?.player?.repeatMode = if (value) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF }
        }

    private val eventListener = object : Player.EventListener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            listeners.forEach { it.onPlayingChanged(isPlaying) }
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_ENDED) listeners.forEach { it.onFinish() }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            SproutLog.e(TAG, "play error", error)
            listeners.forEach { it.onError(error) }
        }
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs before the call returns; from other threads it runs
        // later, so isPlaying may still report the old state just after play().
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun requirePlayer(): LingoVideoPlayer = player ?: LingoVideoPlayer(context).also {
        it.addListener(eventListener)
        it.player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        it.setVolume(if (muted) 0f else volume)
        player = it
    }

    private fun toUri(path: String): Uri =
        if (path.contains("://")) Uri.parse(path) else Uri.fromFile(File(path))

    override fun setListener(callback: IVideoPlayerLocal.EventCallback) {
        // A duplicate registration is ignored, so each callback hears each event once.
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    override fun removeListener(callback: IVideoPlayerLocal.EventCallback) {
        listeners.remove(callback)
    }

    override fun preload(videoPath: String, actionNative: IVideoPlayerLocal.PreloadActionType) {
        val uri = toUri(videoPath)
        preloaded = uri
        // Either the constructor flag or the preload action is enough to start playback.
        val start = autoPlay || actionNative == IVideoPlayerLocal.PreloadActionType.AUTO_PLAY
        onMain {
            requirePlayer().prepare(uri, start)
            if (start) listeners.forEach { it.onStart() }
        }
    }

    override fun playPreload() = play()

    override fun playRange(start: Long, end: Long, autoPlay: Boolean): Boolean {
        // With start 2000 and end 1000, the call is refused because the end is before the start;
        // end -1 means no end and plays to the finish.
        if (preloaded == null || start < 0 || (end in 0 until start)) return false
        rangeEndMs = end
        onMain {
            val p = requirePlayer()
            p.seekTo(start)
            // Without autoPlay it only seeks, and resume later starts the range check.
            if (autoPlay) {
                p.start()
                listeners.forEach { it.onStart() }
                scheduleRangeEnd()
            }
        }
        return true
    }

    private val rangeCheck = object : Runnable {
        override fun run() {
            val p = player ?: return
            // Polling every 50 ms can overshoot the end by up to one interval; clearing rangeEndMs
            // lets a later resume play on past it.
            if (rangeEndMs >= 0 && p.currentPosition >= rangeEndMs) {
                p.pause()
                rangeEndMs = -1
                listeners.forEach { it.onFinish() }
            } else if (rangeEndMs >= 0) {
                mainHandler.postDelayed(this, 50)
            }
        }
    }

    private fun scheduleRangeEnd() {
        // Removing the runnable first keeps only one check loop running when ranges are started
        // repeatedly.
        mainHandler.removeCallbacks(rangeCheck)
        if (rangeEndMs >= 0) mainHandler.postDelayed(rangeCheck, 50)
    }

    /**
     * Unlike play, resume sends no onStart to listeners.
     */
    override fun resume() = onMain {
        player?.start()
        scheduleRangeEnd()
    }

    override fun pause() = onMain {
        player?.pause()
        listeners.forEach { it.onPause() }
    }

    override fun play() = onMain {
        requirePlayer().start()
        listeners.forEach { it.onStart() }
    }

    override fun playIfNeedRestart() = onMain {
        val p = requirePlayer()
        // Playback restarts from 0 only after the end; otherwise it continues from the current
        // position.
        if (p.playbackState == Player.STATE_ENDED) p.seekTo(0)
        p.start()
        listeners.forEach { it.onStart() }
    }

    override fun stop() = onMain {
        mainHandler.removeCallbacks(rangeCheck)
        player?.stop()
        listeners.forEach { it.onStop() }
    }

    override fun release() = onMain {
        mainHandler.removeCallbacks(rangeCheck)
        player?.release()
        player = null
        // Listeners must register again after release.
        listeners.clear()
    }

    override fun isPlaying(): Boolean = player?.isPlaying ?: false

    override fun setLoop(loop: Boolean) {
        this.loop = loop
    }

    override fun getVolume(): Float = volume

    override fun setVolume(volume: Float) {
        this.volume = volume
        // While muted, only the stored level changes; setMute(false) applies it.
        onMain { if (!muted) player?.setVolume(volume) }
    }

    override fun setMute(mute: Boolean) {
        muted = mute
        onMain { player?.setVolume(if (mute) 0f else volume) }
    }

    override fun isMuted(): Boolean = muted

    /**
     * Counts whole seconds, rounded down: 2999 gives 2.
     */
    override fun currentTime(): Int = ((player?.currentPosition ?: 0L) / 1000).toInt()

    /**
     * A negative duration gives 0.
     */
    override fun duration(): Int = ((player?.duration ?: 0L).coerceAtLeast(0L) / 1000).toInt()

    override fun seekTo(time: Float, autoPlay: Boolean) = onMain {
        val p = requirePlayer()
        // time is in seconds, so 1.5 seeks to 1500.
        p.seekTo((time * 1000).toLong())
        if (autoPlay) p.start()
    }

    override fun getAudioSource(): IMediaSource<IAudioDataConsumer>? = null

    override fun getVideoSource(): IMediaSource<IVideoDataConsumer>? = null

    private companion object {
        const val TAG = "LingoVideoPlayerLocal"
    }
}
