package com.liulishuo.lingococos2dx.aix.bridge

import com.liulishuo.lingococos2dx.aix.media.IAudioDataConsumer
import com.liulishuo.lingococos2dx.aix.media.IMediaSource
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer

/**
 * A player whose frames feed a media service: it names its video and audio sources, null where it
 * has none.
 */
interface ISourceProvider {
    fun getAudioSource(): IMediaSource<IAudioDataConsumer>?

    fun getVideoSource(): IMediaSource<IVideoDataConsumer>?
}
