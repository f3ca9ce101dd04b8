package com.liulishuo.lingococos2dx.aix.media

/**
 * A player or stream that produces frames: a media service sets the consumer (a video or audio
 * data consumer, by [T]) the source pushes its frames to, and a callback for the source's status.
 */
interface IMediaSource<T> {
    fun setVideoConsumer(consumer: T)

    fun setCallback(callback: (Any?) -> Unit)
}
