package com.liulishuo.lingococos2dx.aix.media

import com.liulishuo.lingococos2dx.aix.utils.closableref.CloseableReference

/**
 * A consumer added to a media service's audio output (e.g. a recorder fed from a stream): it gets
 * its own reference to every chunk and closes it.
 */
interface IAudioByteConsumer : IFlow {
    fun consume(sourceInfo: CloseableReference<AudioSourceInfo>)
}
