/*
 * Wraps a lazily created local video player as an audio player and reports its playback callbacks
 * to the optional plugin as JSON status events. load stops any current playback and preloads the
 * new id with auto-play. pause, stop and resume pass straight to the player, and dispose releases
 * it so the next load builds a fresh one. Each event carries the id that last reached onStart, or
 * the requested id if nothing has started yet.
 */
package com.liulishuo.sprout.flutter.channels

import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.aix.binding.LingoVideoPlayerLocal
import com.liulishuo.sprout.utils.SproutLog

class SproutAudio(private val plugin: SproutFlutterPlugin?) : IAudioPlayer {

  /**
   * Set only in onStart; e.g. after load("a") starts and load("b") is called, events still carry
   * "a" until b's onStart fires.
   */
  private var currentAudioId: String? = null
  private var audioId: String? = null
  private var player: IVideoPlayerLocal? = null

  override fun load(audioId: String) {
    ensurePlayer()

    if (player?.isPlaying() == true) {
      player?.stop()
    }

    this.audioId = audioId
    player?.preload(audioId, IVideoPlayerLocal.PreloadActionType.AUTO_PLAY)
  }

  override fun pause() {
    player?.pause()
  }

  override fun stop() {
    player?.stop()
  }

  override fun resume() {
    player?.resume()
  }

  override fun dispose() {
    player?.release()
    player = null
    currentAudioId = null
    audioId = null
  }

  private fun ensurePlayer() {
    if (player == null) {
      player = LingoVideoPlayerLocal(SproutApplication.instance).apply {
        setListener(object : IVideoPlayerLocal.EventCallback {
          override fun onStart() {
            currentAudioId = audioId
            sendEvent(AudioPlayerStatus.playing, null)
          }

          override fun onPause() {
            sendEvent(AudioPlayerStatus.paused, null)
          }

          override fun onFinish() {
            sendEvent(AudioPlayerStatus.finished, null)
          }

          override fun onStop() {
            sendEvent(AudioPlayerStatus.stop, null)
          }

          override fun onError(exception: Exception) {
            sendEvent(AudioPlayerStatus.error, exception)
          }

          override fun onPlayingChanged(playing: Boolean) {

          }
        })
      }
    }
  }

  private fun sendEvent(status: AudioPlayerStatus, e: Exception?) {
    SproutLog.d(
      "FlutterAudioBridge",
      "Audio sendEvent status = ${status.name}, audioId = $audioId, currentAudioId = $currentAudioId"
    )

    plugin?.sendEvent(
      JsonObject().apply {
        // The constant's name is sent as statusName, so renaming a constant changes the string the
        // Flutter side receives.
        addProperty("statusName", status.name)
        addProperty("error", e?.message)
        addProperty("audioId", currentAudioId ?: audioId)
      }.toString()
    )
  }

  enum class AudioPlayerStatus {
    playing,
    paused,
    finished,
    error,
    stop,
  }
}
