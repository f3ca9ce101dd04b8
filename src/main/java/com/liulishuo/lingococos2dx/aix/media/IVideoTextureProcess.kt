package com.liulishuo.lingococos2dx.aix.media

/** A step that sees (or changes) each texture made from a video frame. */
interface IVideoTextureProcess : IFlow {
    fun process(data: VideoTextureInfo): VideoTextureInfo
}
