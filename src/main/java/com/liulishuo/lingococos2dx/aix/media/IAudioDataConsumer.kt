package com.liulishuo.lingococos2dx.aix.media

import com.liulishuo.lingococos2dx.aix.utils.closableref.CloseableReference

/**
 * Where an audio source pushes its chunks. The consumer owns the reference it is given and closes
 * it when done.
 */
interface IAudioDataConsumer {
    fun consume(bitsData: CloseableReference<AudioSourceInfo>)
}
