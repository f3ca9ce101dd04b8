package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.instrument.IScoreGradeService
import java.io.File

/**
 * The page's record-and-score calls over an [IScoreGradeService]: `startRecord` records the child
 * reading [RecordParam.spokenText] and scores it with the model found under the course directory
 * ([courseDir]); the callback hears start, volume (progress) and the score (success), or the
 * error. `stopRecord` ends the recording early, `cancelRecord` drops it.
 */
class RecordJsBridge(
    private val courseDir: () -> String,
    private val service: IScoreGradeService
) : BaseSproutJsBridge() {

    @JsMethod("startRecord")
    fun startRecord(param: RecordParam, callback: Callback) {
        val modelPath = File(courseDir(), param.modelPath!!).absolutePath
        // NewGradeServiceManager reads these as (text, exercise id, model path, max duration,
        // full score, score range min, score range max, audio meta, callback).
        service.startScoring(
            param.spokenText!!,
            param.exerciseId,
            modelPath,
            param.maxDuration,
            param.isFullScore,
            param.scoreRangeMin,
            param.scoreRangeMax,
            param.audioCollectionMeta,
            object : IScoreGradeService.StartRecorderCallback {
                override fun onStart() {
                    callback.progress(JsonObject().apply { addProperty("event", "start") })
                }

                override fun onStop(localPath: String?) {
                    callback.progress(JsonObject().apply {
                        addProperty("event", "stop")
                        addProperty("audioPath", localPath)
                    })
                }

                override fun onVolume(volume: Float) {
                    callback.progress(JsonObject().apply {
                        addProperty("event", "volume")
                        addProperty("volume", volume)
                    })
                }

                override fun onResult(score: Number, result: JsonElement, id: String, progress: Float) {
                    callback.success(JsonObject().apply {
                        addProperty("score", score)
                        add("detail", result)
                        addProperty("id", id)
                        addProperty("progress", progress)
                    })
                }

                override fun onError(e: Throwable) {
                    val code = when (e) {
                        is IScoreGradeService.ScorerModelNotFoundException -> 1401
                        is IScoreGradeService.ScorerErrorException -> 1402
                        is IScoreGradeService.ScorerEndException -> 1403
                        else -> 1400
                    }
                    callback.fail(Error.create(code, e.message ?: e.javaClass.simpleName, e.javaClass.name))
                }
            }
        )
    }

    @JsMethod("stopRecord")
    fun stopRecord() = service.stopScoring()

    @JsMethod("cancelRecord")
    fun cancelRecord() = service.cancelScoring()

    /** [modelPath] is relative to the course directory; durations in seconds. */
    data class RecordParam(
        val spokenText: String? = null,
        val exerciseId: String? = null,
        val modelPath: String? = null,
        val maxDuration: Float = 10f,
        val isFullScore: Boolean = false,
        val scoreRangeMin: Float = 0f,
        val scoreRangeMax: Float = 100f,
        val audioCollectionMeta: JsonObject? = null
    ) : Validatable, SPKeepable {
        override fun isValidate(): Boolean =
            !spokenText.isNullOrEmpty() && !modelPath.isNullOrEmpty() && !modelPath.contains("..")
    }
}
