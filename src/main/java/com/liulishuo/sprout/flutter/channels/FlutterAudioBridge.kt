/*
 * Forwards Flutter's play, pause, stop, resume and dispose calls to one audio player. The player
 * is built in onAttach from sproutPlugin. Every handler reads the lateinit player, so onAttach
 * must run before any call or Kotlin throws UninitializedPropertyAccessException.
 */
package com.liulishuo.sprout.flutter.channels

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.utils.SproutLog

@FlutterBridge(
    eventName = "com.liulishuo.sprout.audioplayer_status",
    name = "com.liulishuo.sprout.audioplayer_single"
)
class FlutterAudioBridge : BaseFlutterBridge() {

    private lateinit var audioPlayer: IAudioPlayer

    override fun onAttach() {
        super.onAttach()
        audioPlayer = SproutAudio(sproutPlugin)
    }

    @FlutterMethod(name = "play")
    fun play(params: AudioParams, methodCallback: FlutterMethodCallback) {
        SproutLog.d(TAG, "play audio, audioId = ${params.audioId}")
        audioPlayer.load(params.audioId)
        // Success is reported as soon as load returns, without waiting for playback to start or
        // finish.
        methodCallback.onSuccess(AudioCallback(true))
    }

    @FlutterMethod(name = "pause")
    fun pause(): Boolean {
        SproutLog.d(TAG, "pause audio")
        audioPlayer.pause()
        // Returns true whatever state the player is in; stop, resume and dispose follow the same
        // pattern.
        return true
    }

    @FlutterMethod(name = "stop")
    fun stop(): Boolean {
        SproutLog.d(TAG, "stop audio")
        audioPlayer.stop()
        return true
    }

    @FlutterMethod(name = "resume")
    fun resume(): Boolean {
        SproutLog.d(TAG, "resume audio")
        audioPlayer.resume()
        return true
    }

    @FlutterMethod(name = "dispose")
    fun disposeAudio(): Boolean {
        SproutLog.d(TAG, "dispose audio")
        audioPlayer.dispose()
        return true
    }

    /**
     * audioId is passed to the player's load unchanged.
     */
    data class AudioParams (
        val audioId: String
    ) : SPKeepable

    data class AudioCallback (
        val result: Boolean
    ) : SPKeepable

    companion object {
        const val TAG = "FlutterAudioBridge"
    }
}
