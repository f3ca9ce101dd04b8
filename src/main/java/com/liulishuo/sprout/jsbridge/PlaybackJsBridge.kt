/*
 * Bridges JS video commands to an IPlayback. playVideo resolves the file path and starts playback
 * with a PlaybackCallback, which forwards each playback event to the JS callback as progress,
 * success or failure. pauseVideo, resumeVideo and stopVideo act on the same playback, and pause
 * and resume answer with the played time or error 1204. The asset directory is read through a
 * function at each call, so its current value is used.
 */
package com.liulishuo.sprout.jsbridge

import android.app.Activity

import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.LingoCocos2dxHelper
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.base.Result
import com.liulishuo.sprout.utils.SproutLog
import com.tencent.bugly.crashreport.CrashReport

import java.io.File

class PlaybackJsBridge(
    private val assetDir: () -> String,
    private val playback: IPlayback,
    private var activity: Activity
) : BaseSproutJsBridge() {

    @JsMethod("playVideo")
    fun playVideo(param: PlayVideoParam, callback: Callback) {
        SproutLog.d("PlayVideoParam", param.toString())
        // Both the resolved path and the raw fileName are passed. endAt arrives as -1 when JS
        // omits it, since PlayVideoParam supplies that default rather than the interface's
        // Long.MIN_VALUE.
        playback.play(
            resolvePath(activity, param.fileName),
            param.externalAudioFile,
            param.startAt.toLong(),
            param.endAt.toLong(),
            param.pauseOnBegin,
            activity,
            param.fileName,
            assetDir.invoke(),
            PlaybackCallback(callback)
        )
    }

    @JsMethod("pauseVideo")
    fun pauseVideo(callback: Callback) {
        // OK carries the played time, which is returned as currentTime; Err has no detail and
        // becomes failure 1204.
        when (val result = playback.pausePlayback()) {
            is Result.OK -> callback.success(JsonObject().apply {
                addProperty("currentTime", result.value)
            })
            is Result.Err -> callback.failure(
                com.liulishuo.lingococos2dx.jsbridge.Error.create(1204, "nothing to pause", null)
            )
        }
    }

    @JsMethod("resumeVideo")
    fun resumeVideo(callback: Callback) {
        // Uses the same 1204 code as pause and differs only in the message.
        when (val result = playback.resumePlayback()) {
            is Result.OK -> callback.success(JsonObject().apply {
                addProperty("currentTime", result.value)
            })
            is Result.Err -> callback.failure(
                com.liulishuo.lingococos2dx.jsbridge.Error.create(1204, "nothing to resume", null)
            )
        }
    }

    @JsMethod("stopVideo")
    fun stopVideo() {
        // No callback is taken, so this call sends no reply of its own to JS.
        playback.stop()
    }

    private fun resolvePath(activity: Activity, path: String): String {
        // A name with a slash is resolved by LingoCocos2dxHelper.getFullPath, while a bare name is
        // placed in the asset directory: "a.mp4" with asset dir "/x/assets" gives
        // "/x/assets/a.mp4".
        return if (path.contains("/")) {
            LingoCocos2dxHelper.getFullPath(activity, path)
        } else {
            File(assetDir.invoke(), path).absolutePath
        }
    }

    data class PlayVideoParam(
        val fileName: String,
        val externalAudioFile: String? = "",
        val startAt: Int = 0,
        val endAt: Int = -1,
        val pauseOnBegin: Boolean = false
    ) : Validatable, SPKeepable {
        /**
         * A blank fileName, such as "" or only spaces, marks the parameters invalid.
         */
        override fun isValidate(): Boolean {
            return !fileName.isBlank()
        }
    }

    /**
     * Playing, loaded and finished events send progress payloads with status, currentTime and
     * totalTime; errors go out as failures and stop as success.
     */
    class PlaybackCallback(private val callback: Callback) : IPlayback.Callback {

        override fun onPlaying(currentTime: Long, totalTime: Long) {
            callback.progress(JsonObject().apply {
                addProperty("status", "playing")
                addProperty("currentTime", currentTime)
                addProperty("totalTime", totalTime)
            })
        }

        override fun onLoaded(currentTime: Long, totalTime: Long) {
            // Only this event catches exceptions thrown by the JS callback, posting them to
            // Bugly's CrashReport instead of letting them propagate.
            try {
                callback.progress(JsonObject().apply {
                    addProperty("status", "loaded")
                    addProperty("currentTime", currentTime)
                    addProperty("totalTime", totalTime)
                })
            } catch (e: Exception) {
                CrashReport.postCatchedException(e)
            }
        }

        override fun onFinished(currentTime: Long, totalTime: Long) {
            // A last playing update at the end position is sent before the finished status, so JS
            // gets two progress events on completion.
            callback.progress(JsonObject().apply {
                addProperty("status", "playing")
                addProperty("currentTime", currentTime)
                addProperty("totalTime", totalTime)
            })
            callback.progress(JsonObject().apply {
                addProperty("status", "finished")
                addProperty("currentTime", currentTime)
                addProperty("totalTime", totalTime)
            })
        }

        override fun onError(throwable: Throwable) {
            // Known playback exceptions map to codes 1201 for a missing file, 1202 for an
            // unplayable file and 1203 for a failed prepare; any other throwable is converted by
            // fromThrowable.
            when (throwable) {
                is IPlayback.VideoFileNotFoundException -> callback.failure(
                    com.liulishuo.lingococos2dx.jsbridge.Error.create(
                        1201,
                        "Required file is not existed",
                        null
                    )
                )
                is IPlayback.VideoFileCantPlayException -> callback.failure(
                    com.liulishuo.lingococos2dx.jsbridge.Error.create(
                        1202,
                        "Required file is not playable",
                        null
                    )
                )
                is IPlayback.PlaybackErrorException -> callback.failure(
                    com.liulishuo.lingococos2dx.jsbridge.Error.create(
                        1203,
                        "Prepare to playback failed",
                        null
                    )
                )
                else -> callback.failure(com.liulishuo.lingococos2dx.jsbridge.Error.fromThrowable(throwable))
            }
        }

        override fun onStop() {
            // Stopping is reported as success with status cancelled, not as a failure.
            callback.success(JsonObject().apply {
                addProperty("status", "cancelled")
            })
        }
    }
}
