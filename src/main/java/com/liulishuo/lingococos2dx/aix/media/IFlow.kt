package com.liulishuo.lingococos2dx.aix.media

/**
 * A part of a media pipeline with a life: created when the pipeline starts and released when it
 * ends. Parts that hold nothing keep the empty defaults.
 */
interface IFlow {
    fun onCreate() {}

    fun onRelease() {}
}
