package com.liulishuo.sprout.aix.local

import android.content.Context
import com.liulishuo.lingococos2dx.aix.media.IMediaSource
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer
import com.liulishuo.sprout.aix.StudentPlayerState
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Completable

/**
 * The student's side of a local lesson. There is no room to publish to and no one watching, so
 * publishing and previewing are states the game switches, reported to its listener like the live
 * player does; the player hands no frames (no video or audio source).
 */
class LocalVideoPlayerStudent(private val context: Context) : StudentPlayerState() {
    companion object {
        private const val TAG = "LocalVideoPlayerStudent"
    }

    private var volume = 1f
    private var volumeBeforeMute = 1f
    private var released = false

    init {
        LocalAixDispatcher.setStudentPlayer(this)
    }

    override fun getVideoSource(): IMediaSource<IVideoDataConsumer>? = null

    override fun release() {
        if (released) return
        released = true
        SproutLog.d(TAG, "release")
        stopPublish()
        stopPreview()
        callback = null
    }

    override fun setMute(mute: Boolean) {
        if (mute == muted) return
        muted = mute
        if (mute) {
            volumeBeforeMute = volume
            volume = 0f
        } else {
            volume = volumeBeforeMute
        }
    }

    override fun getVolume(): Float = volume

    override fun setVolume(volume: Float) {
        this.volume = volume.coerceIn(0f, 1f)
    }

    override fun prepareForPublish(): Completable = Completable.fromAction {
        check(!released) { "released" }
        preparedForPublish = true
    }

    override fun prepareForPreview(): Completable = Completable.fromAction {
        check(!released) { "released" }
        preparedForPreview = true
    }

    /**
     * Fails (false, and onError) when publishing was not prepared.
     */
    override fun startPublish(): Boolean {
        if (!preparedForPublish || released) {
            callback?.onError(IllegalStateException("publish not prepared"))
            return false
        }
        if (!publishing) {
            publishing = true
            callback?.onPublishStarted()
        }
        return true
    }

    override fun startPreview(): Boolean {
        if (!preparedForPreview || released) {
            callback?.onError(IllegalStateException("preview not prepared"))
            return false
        }
        if (!previewing) {
            previewing = true
            callback?.onPreviewStarted()
        }
        return true
    }

    override fun resume() {
        SproutLog.d(TAG, "resume")
    }

    override fun pause() {
        SproutLog.d(TAG, "pause")
    }
}
