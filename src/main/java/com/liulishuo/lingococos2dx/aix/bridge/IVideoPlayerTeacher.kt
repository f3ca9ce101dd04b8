/*
 * Declares the teacher-side stream player: prepare it through a Completable, check isPrepared,
 * then start and stop it with Boolean results. Stream metadata reaches the listener as StreamMsg.
 */
package com.liulishuo.lingococos2dx.aix.bridge

import io.reactivex.Completable

interface IVideoPlayerTeacher : ISourceProvider {

    interface EventCallback {
        /**
         * contains stream metadata, such as quality level.
         */
        fun onStreamMessage(msg: StreamMsg)
        fun onStart()
        fun onPrepared()
        fun onError(ex: Exception)
        fun onStop()
    }

    /**
     * Carries only an integer quality level reported by the stream.
     */
    data class StreamMsg(val quality: Int)

    fun setListener(callback: EventCallback)
    fun prepare(): Completable
    fun isPrepared(): Boolean
    fun start(): Boolean
    fun stop(): Boolean
    fun release()
    fun resume()
    fun pause()
    fun isPlaying(): Boolean

    fun setMute(mute: Boolean)
    fun isMuted(): Boolean
    fun getVolume(): Float
    fun setVolume(volume: Float)
}
