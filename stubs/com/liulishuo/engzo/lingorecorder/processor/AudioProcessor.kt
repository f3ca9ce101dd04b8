// Stand-in for the maker's recorder library (processor.AudioProcessor): no registry serves it.
// Written from the app's implementations, which keep the library's short member names.
package com.liulishuo.engzo.lingorecorder.processor

/**
 * A consumer of recorded PCM. The recorder calls [start] before the first chunk, [A] for each
 * chunk, then [end] and [release] after the last one, all on its recording thread. When [agf]
 * answers true the recorder stops.
 */
interface AudioProcessor {

    @Throws(Exception::class)
    fun start()

    /** Takes [size] bytes of PCM from [bytes]. */
    @Throws(Exception::class)
    fun A(bytes: ByteArray?, size: Int)

    @Throws(Exception::class)
    fun end()

    @Throws(Exception::class)
    fun release()

    /** True when this processor wants the recording to stop. */
    fun agf(): Boolean
}
