/*
 * Contract for a player that loads a file path and then controls its playback.
 */
package com.liulishuo.sprout.flutter.channels

interface IAudioPlayer {
    fun load(filePath: String)
    fun pause()
    fun resume()
    fun stop()
    fun dispose()
}
