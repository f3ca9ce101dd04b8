package com.liulishuo.sprout.aix

import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerStudent
import com.liulishuo.lingococos2dx.aix.media.IAudioDataConsumer
import com.liulishuo.lingococos2dx.aix.media.IMediaSource

/**
 * What the local and the live student player both keep for the game: the listener, whether
 * publishing and previewing are prepared and running, and muting; stopping tells the listener.
 * The subclasses prepare and start, and stop their camera or stream in [onStopPublish] and
 * [onStopPreview] (true when it stopped).
 */
abstract class StudentPlayerState : IVideoPlayerStudent {
    protected var callback: IVideoPlayerStudent.EventCallback? = null
    protected var preparedForPublish = false
    protected var preparedForPreview = false
    @Volatile
    protected var publishing = false
    protected var previewing = false
    protected var muted = false

    override fun getAudioSource(): IMediaSource<IAudioDataConsumer>? = null

    override fun setListener(callback: IVideoPlayerStudent.EventCallback) {
        this.callback = callback
    }

    override fun isMuted(): Boolean = muted

    override fun isPreparedForPublish(): Boolean = preparedForPublish

    override fun isPreparedForPreview(): Boolean = preparedForPreview

    override fun isPublishing(): Boolean = publishing

    override fun isPreviewing(): Boolean = previewing

    protected open fun onStopPublish(): Boolean = true

    protected open fun onStopPreview(): Boolean = true

    override fun stopPublish(): Boolean {
        if (!publishing) return false
        publishing = false
        val stopped = onStopPublish()
        callback?.onPublishStopped()
        return stopped
    }

    override fun stopPreview(): Boolean {
        if (!previewing) return false
        previewing = false
        val stopped = onStopPreview()
        callback?.onPreviewStopped()
        return stopped
    }
}
