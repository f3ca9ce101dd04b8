/*
 * Exposes native audio playback to Flutter: method-channel calls start, pause, resume or stop a
 * LingoVideoPlayer, and status changes return over a separate event channel as JSON strings. Each
 * player sits in a Playback in playbacks under its file path, with its PlaybackCallback under the
 * same key in playbackCallbacks; both maps are filled together in playVideo and emptied together.
 * onAttachedToEngine must run first, as it sets context and registers both channels. Callbacks
 * drop a player on stop, end or error, so the next play of that path builds a fresh one.
 */
package com.liulishuo.sprout.flutter.channels

import android.content.Context
import com.google.gson.JsonObject
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.base.Result
import com.liulishuo.sprout.jsonparse.CommonJsonHelper
import com.liulishuo.sprout.utils.SproutLog
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterPlaybackBridge : FlutterPlugin, EventChannel.StreamHandler, MethodChannel.MethodCallHandler {
  companion object {
    private const val TAG = "FlutterPlaybackBridge"
    private const val AUDIO_CHANNEL = "com.liulishuo.sprout.audio"
    private const val AUDIO_STATUS_CHANNEL = "com.liulishuo.sprout.audioStatus"
  }

  /**
   * Only audioId is read; it is looked up in playbacks, whose keys are file paths, so Flutter must
   * send the same path it gave play_audio.
   */
  data class FlutterPlayAudioParam(val filePath: String?, val audioId: String): SPKeepable
  data class PlayVideoParam(val filePath: String): SPKeepable

  /**
   * Sent by ordinal, e.g. playing is 2 and stop is 5, so reordering entries changes the numbers
   * Dart receives.
   */
  enum class AudioPlayingStatus {
    unknown,
    loaded,
    playing,
    finished,
    errorOccured,
    stop
  }

  private lateinit var context: Context
  /**
   * Each PlaybackCallback copies the value current when its player is created, so a later onListen
   * reaches only players made afterwards.
   */
  private var eventSink: EventChannel.EventSink? = null
  private var eventChannel: EventChannel? = null
  private var methodChannel: MethodChannel? = null
  private val playbacks: MutableMap<String, Playback> = HashMap()

  private val playbackCallbacks: MutableMap<String, PlaybackCallback> = HashMap()

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext

    eventChannel = EventChannel(binding.binaryMessenger, AUDIO_STATUS_CHANNEL)
    eventChannel?.setStreamHandler(this)

    methodChannel = MethodChannel(binding.binaryMessenger, AUDIO_CHANNEL)
    methodChannel?.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    release()
  }

  /**
   * Releases every player before unhooking the channels; calling it twice does nothing extra since
   * the channel fields are null-checked.
   */
  fun release() {
    playbacks.values.forEach {
      it.lingoVideoPlayer.release()
    }
    playbacks.clear()
    playbackCallbacks.clear()

    eventChannel?.setStreamHandler(null)
    methodChannel?.setMethodCallHandler(null)
    eventChannel = null
    methodChannel = null
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when(call.method) {
      "play_audio" -> {
        // Arguments are stringified and parsed as JSON; a null parse result throws here through
        // the !!.
        val param = CommonJsonHelper.fromJson(call.arguments.toString(), PlayVideoParam::class.java)!!
        playVideo(param, result, eventSink)
      }
      "pause_audio" -> {
        val param = CommonJsonHelper.fromJson(call.arguments.toString(), FlutterPlayAudioParam::class.java)!!
        pauseVideo(param.audioId, result)
      }
      "resume_audio" -> {
        val param = CommonJsonHelper.fromJson(call.arguments.toString(), FlutterPlayAudioParam::class.java)!!
        resumeVideo(param.audioId, result)
      }
      "stop_audio" -> {
        val param = CommonJsonHelper.fromJson(call.arguments.toString(), FlutterPlayAudioParam::class.java)!!
        // Replies true even when no player matched, since stopVideo reports nothing back.
        stopVideo(param.audioId)
        result.success(true)
      }
    }
  }

  private fun playVideo(param: PlayVideoParam, result: MethodChannel.Result, sink: EventChannel.EventSink?) {
    SproutLog.d(TAG, "FlutterPlayVideoParam : $param")
    val key = param.filePath
    // A present key means no stop, end or error callback has released this player yet, so it is
    // reused with its stored callback.
    if (playbacks.containsKey(key)) {
      // replay with the existing player
      playbacks[key]?.play(key, key, playbackCallbacks[key]!!)
    } else {
      // create new video player
      val player = LingoVideoPlayer(context).apply {
        allowMix = true
      }
      val playback = Playback(player)
      playbacks[key] = playback
      // Stored before play so the !! lookup on the next line finds it.
      playbackCallbacks[key] = PlaybackCallback(sink)
      playbacks[key]?.play(key, key, playbackCallbacks[key]!!)
    }
    // The path is returned as the id Flutter must use for pause, resume and stop.
    result.success(key)
  }

  private fun pauseVideo(audioId: String, result: MethodChannel.Result) {
    SproutLog.d(TAG, "pauseVideo. audioId : $audioId")
    if (!playbacks.containsKey(audioId)) {
      // A missing id and an Err from pause give the same code and message, so Flutter cannot tell
      // them apart.
      result.error(1204.toString(), "nothing to pause", null)
      return
    }
    val pause = playbacks[audioId]?.pause(audioId)
    when(pause) {
      is Result.OK -> {
        result.success(true)
      }
      is Result.Err -> {
        result.error(1204.toString(), "nothing to pause", null)
      }
    }
  }

  private fun resumeVideo(audioId: String, result: MethodChannel.Result) {
    SproutLog.d(TAG, "resumeVideo. audioId : $audioId")
    if (!playbacks.containsKey(audioId)) {
      result.error(1204.toString(), "nothing to resume", null)
      return
    }
    val resume = playbacks[audioId]?.resume(audioId)
    when(resume) {
      is Result.OK -> {
        result.success(true)
      }
      is Result.Err -> {
        result.error(1204.toString(), "nothing to resume", null)
      }
    }
  }

  private fun stopVideo(audioId: String) {
    SproutLog.d(TAG, "stopVideo. audioId : $audioId")
    if (!playbacks.containsKey(audioId)) {
      return
    }
    playbacks[audioId]?.stop(audioId)
  }

  private fun releasePlayer(audioId: String) {
    playbacks[audioId]?.lingoVideoPlayer?.release()
    playbacks.remove(audioId)
    playbackCallbacks.remove(audioId)
  }

  /**
   * Each event is a JSON string holding the AudioPlayingStatus ordinal as status and the player's
   * audioId.
   */
  inner class PlaybackCallback(private val eventSink: EventChannel.EventSink?) : IPlayback.Callback {

    override fun onPlaying(audioId: String) {
      eventSink?.success(JsonObject().apply {
        this.addProperty("status", AudioPlayingStatus.playing.ordinal)
        this.addProperty("audioId", audioId)
      }.toString())
    }

    override fun onReady(audioId: String) {
      eventSink?.success(JsonObject().apply {
        this.addProperty("status", AudioPlayingStatus.loaded.ordinal)
        this.addProperty("audioId", audioId)
      }.toString())
    }

    override fun onStopped(audioId: String) {
      eventSink?.success(JsonObject().apply {
        this.addProperty("status", AudioPlayingStatus.stop.ordinal)
        this.addProperty("audioId", audioId)
      }.toString())
      // Released after notifying, so replaying this path creates a new player.
      releasePlayer(audioId)
    }

    override fun onEnded(audioId: String) {
      eventSink?.success(JsonObject().apply {
        this.addProperty("status", AudioPlayingStatus.finished.ordinal)
        this.addProperty("audioId", audioId)
      }.toString())
      releasePlayer(audioId)
    }

    /**
     * Errors go to the sink's error channel with a code per exception type, so errorOccured is not
     * sent by this code; other throwables use code 0.
     */
    override fun onError(audioId: String, throwable: Throwable) {
      try {
        when (throwable) {
          is IPlayback.VideoFileNotFoundException -> {
            this.eventSink?.error(1201.toString(),
                "Required file is not existed", null)
          }
          is IPlayback.VideoFileCantPlayException -> {
            this.eventSink?.error(1202.toString(),
                "Required file is not playable", null)
          }
          is IPlayback.PlaybackErrorException -> {
            this.eventSink?.error(1203.toString(),
                "Prepare to playback failed", null)
          }
          else -> {
            this.eventSink?.error(0.toString(), throwable.message,
                throwable.localizedMessage)
          }
        }
      } catch (e: Exception) {
        // A failure while reporting is only logged; finally still releases the player.
        SproutLog.e(TAG, "Playback error", e)
      } finally {
        releasePlayer(audioId)
      }
    }
  }
}
