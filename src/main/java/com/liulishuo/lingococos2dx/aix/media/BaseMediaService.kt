package com.liulishuo.lingococos2dx.aix.media

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Lifecycle of a media service: the flows a subclass adds are created with it and released with
 * it, their errors reach [onError], and the consumers it sets are connected to the sources.
 */
abstract class BaseMediaService(
    private val videoSource: IMediaSource<IVideoDataConsumer>?,
    private val audioSource: IMediaSource<IAudioDataConsumer>?,
    protected val name: String
) : IMediaService {

    private val flows = CopyOnWriteArrayList<IFlow>()

    @Volatile
    private var released = false

    fun isReleased(): Boolean = released

    protected fun addVideoFlow(flow: IFlow) = addFlow(flow)

    protected fun addAudioFlow(flow: IFlow) = addFlow(flow)

    private fun addFlow(flow: IFlow) {
        flows.add(flow)
        (flow as? FlowDispatch)?.setErrorListener { onError(it) }
    }

    protected fun setVideoConsumer(consumer: IVideoDataConsumer) {
        videoSource?.setVideoConsumer(consumer)
    }

    protected fun setAudioConsumer(consumer: IAudioDataConsumer) {
        audioSource?.setVideoConsumer(consumer)
    }

    override fun setCallback(callback: (Any?) -> Unit) {
        videoSource?.setCallback(callback)
        audioSource?.setCallback(callback)
    }

    override fun create() {
        flows.forEach { it.onCreate() }
    }

    override fun release() {
        if (released) return
        released = true
        flows.forEach { it.onRelease() }
    }

    protected abstract fun onError(e: Exception)
}
