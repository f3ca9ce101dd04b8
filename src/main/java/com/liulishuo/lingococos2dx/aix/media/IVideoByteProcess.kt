package com.liulishuo.lingococos2dx.aix.media

/** A step that changes a video frame before it becomes a texture. */
interface IVideoByteProcess : IFlow {
    fun process(data: VideoSourceInfo): VideoSourceInfo
}
