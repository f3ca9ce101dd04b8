/*
 * Exposes two JS-callable methods. audioSynthesis resolves each requested clip, joins the resolved
 * files and their per-clip gap values through Concater.concatScaled into one MP3 in the app files
 * directory, and returns that path. audioUploadQiniu uploads a local file through QiniuUploader
 * and returns the resulting URL. Both report only through the Callback and fail with code 1 on any
 * error. Relative clip names depend on the searchPath function given to the constructor.
 */
package com.liulishuo.sprout.jsbridge

import android.net.Uri
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sox.Concater
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.qiniuhelper.QiniuUploader
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.File

/**
 * searchPath turns a relative clip name into a usable path, or returns null when it cannot;
 * synthesis skips the null entries.
 */
class AudioProcessBridge(private val searchPath: (String) -> String?) : BaseSproutJsBridge() {

    private val TAG = "AudioProcessBridge"

    @JsMethod("audioSynthesis")
    fun synthesizeAudio(param: AudioSynthesisParam, callback: Callback) {
        SproutLog.d(TAG, "audio synthesis param : $param")
        val audioPaths = param.audioPaths
        // A null or empty list fails at once with code 1 and never reaches Concater.
        if (audioPaths.isNullOrEmpty()) {
            SproutLog.e(TAG, "audio synthesis error")
            callback.fail(com.liulishuo.lingococos2dx.jsbridge.Error.create(1, "audio synthesis fail", "audio path is empty"))
        } else {
            try {
                SproutLog.d(TAG, "audio synthesis start")
                val audioFiles: MutableList<String> = mutableListOf()
                val gaps: MutableList<Double> = mutableListOf()
                // A clip whose path cannot be resolved is dropped together with its gap, so
                // audioFiles and gaps stay index-aligned. For example, three entries with the
                // second unresolved give two files and the gaps of the first and third.
                param.audioPaths.forEach {
                    val playPath = resolvePath(it.audioPath)
                    playPath?.let { path ->
                        SproutLog.d(TAG, "audio synthesis single size:" + File(path).length())
                        audioFiles.add(path)
                        gaps.add(it.gap)
                    }
                }
                // Every call writes the same fixed file, so the earlier result is deleted first,
                // and any path returned by a previous call now points at the new output.
                val outPath = SproutApplication.instance.filesDir.toString() + "/synthesis_audio.mp3"
                val outFile = File(outPath)
                if (outFile.exists()) {
                    outFile.delete()
                }
                // concatScaled returns an int status; any non-zero value is turned into an
                // exception so that the catch block below reports it.
                val result = Concater.concatScaled(audioFiles.toTypedArray(), gaps.toDoubleArray(), outPath)
                if (result != 0) {
                    throw Exception("audio synthesis fail, errorCode: $result")
                }
                SproutLog.d(TAG, "audio synthesis save path:" + outPath + "  total size:" + File(outPath).length())
                val resultParams = JsonObject().apply {
                    addProperty("audioPath", outPath)
                }
                callback.success(resultParams)
            } catch (exception: Exception) {
                SproutLog.e(TAG, "audio synthesis fail", exception)
                callback.fail(com.liulishuo.lingococos2dx.jsbridge.Error.create(1, "audio synthesis fail", exception.toString()))
            }
        }
    }

    /**
     * The "http" prefix also matches "https", so both pass through unchanged.
     */
    private fun resolvePath(audioPath: String): String? {
        return if (audioPath.startsWith("/") || audioPath.startsWith("http")) {
            audioPath
        } else {
            // Absolute paths and URLs are used as given; anything else is looked up via searchPath
            searchPath.invoke(audioPath)
        }
    }

    @JsMethod("audioUploadQiniu")
    fun uploadAudioToQiniu(param: AudioUploadParam, callback: Callback) {
        try {
            SproutLog.d(TAG, "upload audio path = " + param.audioPath)
            // The upload runs on the io scheduler and results are observed on the ui scheduler, so
            // callback methods run there. The surrounding try only catches errors thrown while
            // building the chain; upload failures arrive in onError instead.
            QiniuUploader.uploadCommonFile(SproutApplication.instance,
                    Uri.fromFile(File(param.audioPath)),
                    "user/audio")
                    .subscribeOn(AppSchedulerProvider().io())
                    .observeOn(AppSchedulerProvider().ui())
                    .subscribe(object : Observer<Any> {
                        override fun onComplete() {
                            // no-ops
                        }

                        override fun onSubscribe(d: Disposable) {
                            // no-ops
                        }

                        // Each emitted item is treated as the uploaded file's URL string.
                        override fun onNext(url: Any) {
                            handleUploadedUrl(url as String)
                        }

                        override fun onError(e: Throwable) {
                            SproutLog.e(TAG, "audio upload error", e)
                            callback.fail(com.liulishuo.lingococos2dx.jsbridge.Error.create(1, e.message, ""))
                        }

                        private fun handleUploadedUrl(url: String) {
                            SproutLog.d(TAG, "audio upload success:" + url)
                            val resultParams = JsonObject().apply {
                                addProperty("audioUrl", url)
                            }
                            callback.success(resultParams)
                        }
                    })
        } catch (e: Exception) {
            SproutLog.e(TAG, "audio upload exception", e)
            callback.fail(com.liulishuo.lingococos2dx.jsbridge.Error.create(1, e.message, ""))
        }
    }

    data class AudioUploadParam(var audioPath: String) : SPKeepable

    data class AudioSynthesisParam(
        var audioPaths: List<AudioSynthesisBean>
    ) : SPKeepable

    /**
     * gap is passed to concatScaled unchanged, in the same position as its resolved audioPath.
     */
    data class AudioSynthesisBean(
        var audioPath: String,
        var gap: Double
    ) : SPKeepable
}
