package com.liulishuo.lingococos2dx.aix.media

import com.liulishuo.lingococos2dx.aix.utils.closableref.CloseableReference

/**
 * A consumer added to a media service's video output: it gets its own reference to every frame
 * and closes it.
 */
interface IVideoByteConsumer : IFlow {
    fun consume(data: CloseableReference<VideoSourceInfo>)
}
