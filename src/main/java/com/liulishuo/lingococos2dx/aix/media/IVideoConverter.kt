package com.liulishuo.lingococos2dx.aix.media

/** Turns a video frame into a texture the game can draw. */
interface IVideoConverter : IFlow {
    fun convert(data: VideoSourceInfo): VideoTextureInfo
}
