// Stand-in for the maker's recorder library (volume.OnVolumeListener): no registry serves it.
// Written from the app's calls, which keep the library's short member name.
package com.liulishuo.engzo.lingorecorder.volume

/**
 * Receives the input level while recording, once per chunk, on the main thread.
 */
interface OnVolumeListener {

    /** [volumeLevel] is the chunk's level in decibels of full scale plus 90, clamped to 0..90. */
    fun j(volumeLevel: Double)
}
