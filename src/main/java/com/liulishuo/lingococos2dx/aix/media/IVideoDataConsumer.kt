package com.liulishuo.lingococos2dx.aix.media

import com.liulishuo.lingococos2dx.aix.utils.closableref.CloseableReference

/**
 * Where a video source pushes its frames. The consumer owns the reference it is given and closes
 * it when done.
 */
interface IVideoDataConsumer {
    fun consume(data: CloseableReference<VideoSourceInfo>)
}
