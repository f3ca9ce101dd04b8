package com.liulishuo.lingococos2dx.aix.media

/** A step that changes an audio chunk on its way through a media service. */
interface IAudioProcess : IFlow {
    fun process(data: AudioSourceInfo): AudioSourceInfo
}
