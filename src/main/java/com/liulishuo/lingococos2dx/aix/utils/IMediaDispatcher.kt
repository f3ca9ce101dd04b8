package com.liulishuo.lingococos2dx.aix.utils

import com.liulishuo.lingococos2dx.aix.media.FlowDispatch
import com.liulishuo.lingococos2dx.aix.media.IAudioDataConsumer
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer

/**
 * Moves one part of a media pipeline onto a thread of its own: the wrapped flow is created and
 * released there, and frames handed to a wrapped consumer are queued and consumed there, so a
 * slow consumer (e.g. texture upload) never blocks the source's thread.
 */
interface IMediaDispatcher {
    /** A flow whose create and release run on the dispatcher thread; its errors pass through. */
    fun wrapFlow(flow: FlowDispatch): FlowDispatch

    /** A consumer that queues each frame (its own reference) for [consumer] on the thread. */
    fun wrapConsumer(consumer: IVideoDataConsumer): IVideoDataConsumer

    fun wrapConsumer(consumer: IAudioDataConsumer): IAudioDataConsumer

    /** Runs what is already queued, then ends the thread; later frames are dropped. */
    fun release()
}
