package com.liulishuo.lingococos2dx.aix.media

/**
 * What the app may reach of a running media service: it adds its own steps to the video chain
 * and its own consumers (e.g. a recorder) to the audio output.
 */
interface IMediaOperate {
    val chainVideo: MediaService.IChainVideo

    val groupAudio: MediaService.IGroupAudio

    fun audioOutput(): MediaService.IGroupAudio = groupAudio
}
