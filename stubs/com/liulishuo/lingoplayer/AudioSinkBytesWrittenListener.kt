// Stand-in for the player library's audio tap: the maker's player library is not served by any
// registry. Keeps the short member name a that a caller overrides.
package com.liulishuo.lingoplayer

/**
 * Receives the 16-bit PCM a player sends to the audio output, on the playback thread. Callers
 * override either [onBytesWritten] or [a]; [onBytesWritten] forwards to [a]. Only the first
 * [length] bytes of the array are valid, and the array is reused for the next call.
 */
interface AudioSinkBytesWrittenListener {
    fun onBytesWritten(sampleRate: Int, channelCount: Int, inputBuffer: ByteArray, length: Int) {
        a(sampleRate, channelCount, inputBuffer, length)
    }

    fun a(sampleRate: Int, channelCount: Int, inputBuffer: ByteArray, bytesWritten: Int) {
    }
}
