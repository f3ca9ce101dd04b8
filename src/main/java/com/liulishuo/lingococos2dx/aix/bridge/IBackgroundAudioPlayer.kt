/*
 * Contract for a background audio player. It plays a path with optional looping, supports pause,
 * resume, stop, volume and mute, and reports state changes through EventListener.
 */
package com.liulishuo.lingococos2dx.aix.bridge

interface IBackgroundAudioPlayer {
    interface EventListener {
        fun onPlay()
        fun onPause()
        fun onStop()
        fun onFinish()
        fun onError(error: Exception)
        fun onMuteChanged(isMuted: Boolean)
    }

    fun play(path: String, repeat: Boolean)
    fun pause()
    fun resume()

    fun stop()
    fun destroy()
    fun setVolume(volume: Float)
    fun setMute(mute: Boolean)
    fun getVolume(): Float

    fun isMuted(): Boolean

    fun addEventListener(listener: EventListener)
}
