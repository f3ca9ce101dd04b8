package com.liulishuo.lingococos2dx.aix.media

/**
 * The media pipeline behind a game video bridge: it takes frames from the bridge's player,
 * turns them into textures and hands each to [setVideoOutPut]'s output.
 */
interface IMediaService {
    fun create()

    fun release()

    /** Status reports of the sources. */
    fun setCallback(callback: (Any?) -> Unit)

    /** Called once when the pipeline fails; the service is released by then. */
    fun setErrorCallback(callback: (Exception) -> Unit)

    fun setVideoOutPut(output: (VideoTextureInfo) -> Unit)
}
