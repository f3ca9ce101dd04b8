/*
 * Wraps one ZegoMediaPlayer as an IBackgroundAudioPlayer for background audio. The constructor
 * runs init(), which creates the player, reapplies the stored volume and mute flag, and turns the
 * SDK's per-index callbacks into calls on the single registered listener. Playback calls go
 * straight to the player and do nothing while it is null, which is the case after destroy() until
 * init() runs again. Volume and mute live in fields so they outlive a destroy and re-init.
 */
package com.liulishuo.sprout.aix.zego

import android.graphics.Bitmap
import com.liulishuo.lingococos2dx.aix.bridge.IBackgroundAudioPlayer
import com.liulishuo.sprout.utils.SproutLog
import com.zego.zegoavkit2.IZegoMediaPlayerWithIndexCallback
import com.zego.zegoavkit2.ZegoMediaPlayer

class ZegoBackgroundAudioPlayer : IBackgroundAudioPlayer {
    /**
     * The mute flag is kept here so that isMuted() and the next init() can use it without asking
     * the SDK.
     */
    private var muted: Boolean = false

    /**
     * The player is nulled by destroy(), so every use goes through ?. and becomes a no-op once it
     * is destroyed.
     */
    @Volatile
    private var mediaPlayer: ZegoMediaPlayer? = null

    @Volatile
    private var eventListener: IBackgroundAudioPlayer.EventListener? = null

    /**
     * Holds the SDK volume on a 0..100 scale. It is converted from the caller's float in setVolume
     * and applied on init and again on each play.
     */
    @Volatile
    private var volume: Int = 100

    init {
        init()
    }

    /**
     * Can be called again after destroy(). It builds a new player and pushes the cached volume and
     * mute state into it before any playback.
     */
    fun init() {
        SproutLog.i(TAG, "init")
        mediaPlayer = ZegoMediaPlayer().apply {
            init(0, 0)
            setVolume(volume)
            muteLocal(muted)
            setEventWithIndexCallback(object : IZegoMediaPlayerWithIndexCallback {
                override fun onPlayStart(index: Int) {
                    SproutLog.i(TAG, "onPlayStart")
                    eventListener?.onPlay()
                }

                override fun onPlayPause(index: Int) {
                    SproutLog.i(TAG, "onPlayPause")
                    eventListener?.onPause()
                }

                override fun onPlayStop(index: Int) {
                    SproutLog.i(TAG, "onPlayStop")
                    eventListener?.onStop()
                }

                override fun onLoadComplete(index: Int) {
                    SproutLog.i(TAG, "onLoadComplete")
                    eventListener?.onMuteChanged(false)
                }

                override fun onPlayEnd(index: Int) {
                    SproutLog.i(TAG, "onPlayEnd")
                    eventListener?.onFinish()
                }

                override fun onPlayError(error: Int, index: Int) {
                    eventListener?.onError(IllegalStateException("error code = $error"))
                }

                override fun onBufferBegin(index: Int) {}
                // Video begin, resume and audio begin also report onPlay, so a listener can get
                // onPlay more than once during one playback.
                override fun onVideoBegin(index: Int) {
                    SproutLog.i(TAG, "onVideoBegin")
                    eventListener?.onPlay()
                }

                override fun onPlayResume(index: Int) {
                    eventListener?.onPlay()
                }

                override fun onReadEOF(index: Int) {
                    SproutLog.i(TAG, "onReadEOF")
                }

                override fun onAudioBegin(index: Int) {
                    eventListener?.onPlay()
                }

                override fun onSnapshot(bitmap: Bitmap?, index: Int) {}

                override fun onBufferEnd(index: Int) {}

                override fun onProcessInterval(duration: Long, index: Int) {}

                override fun onSeekComplete(error: Int, duration: Long, index: Int) {}
            })
        }
    }

    /**
     * The callback is detached before uninit, so the SDK no longer delivers events to the listener
     * while the player is torn down.
     */
    override fun destroy() {
        mediaPlayer?.setEventWithIndexCallback(null)
        mediaPlayer?.uninit()
        mediaPlayer = null
    }

    override fun play(path: String, repeat: Boolean) {
        // The cached volume is set again before start, so a setVolume made while the player was
        // null still takes effect.
        mediaPlayer?.setVolume(volume)
        SproutLog.i(TAG, "play $path $repeat")
        mediaPlayer?.start(path, repeat)
    }

    override fun pause() {
        SproutLog.i(TAG, "play pause")
        mediaPlayer?.pause()
    }

    override fun resume() {
        SproutLog.i(TAG, "play resume")
        mediaPlayer?.resume()
    }

    override fun stop() {
        SproutLog.i(TAG, "play stop")
        mediaPlayer?.stop()
    }

    /**
     * The flag is stored even when there is no player, and init() applies it to the next player it
     * creates.
     */
    override fun setMute(mute: Boolean) {
        mediaPlayer?.muteLocal(mute)
        muted = mute
        SproutLog.i(TAG, "play setMute $mute")
    }

    override fun isMuted(): Boolean {
        return muted
    }

    override fun setVolume(volume: Float) {
        // Maps the float to the SDK's integer scale by truncation, for example 0.5 gives 50 and
        // 0.337 gives 33. No clamping is done.
        this.volume = (volume * 100).toInt()
        mediaPlayer?.setVolume(this.volume)
    }

    override fun addEventListener(listener: IBackgroundAudioPlayer.EventListener) {
        SproutLog.i(TAG, "addEventListener")
        // Only one listener is kept, and each call replaces the previous one.
        eventListener = listener
    }

    override fun getVolume(): Float {
        return 0f
    }

    companion object {
        const val TAG = "ZegoBackgroundAudioPlayer"
    }
}
