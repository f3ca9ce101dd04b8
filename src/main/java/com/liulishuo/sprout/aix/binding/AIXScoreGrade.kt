/*
 * Adapts the bridge's IScorerRecorder calls onto an IScoreGradeService, turning JSON settings from
 * the script side into scoring parameters and service callbacks into listener calls. Construction
 * selects the OutSourcePCM service at once, so the service field is set before any other call, and
 * setInputType replaces it only when the type actually changes. start parses the scorer and audio
 * collection metadata, resolves the model path under dirProvider, and passes a WrapCallback that
 * packs results as a JSON string. Settings from setAutoCuttingConfig and setMaxRecordDuration are
 * read when start runs.
 */
package com.liulishuo.sprout.aix.binding

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.liulishuo.lingococos2dx.aix.bridge.IScorerRecorder
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.SproutAssetIniter
import com.liulishuo.sprout.instrument.IScoreGradeService
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.File

class AIXScoreGrade(
    private val gradeScoreManagerFactory: (IScorerRecorder.InputType) -> IScoreGradeService,
    private val dirProvider: () -> String
) : IScorerRecorder {

    /**
     * Set by setListener; callbacks that arrive before then are dropped by the null-safe calls.
     */
    private var listener: IScorerRecorder.RecorderCallback? = null
    private var inputType: IScorerRecorder.InputType? = null

    /**
     * Always assigned by the init block through setInputType, so reading it never hits an
     * uninitialized lateinit.
     */
    private lateinit var gradeScoreManager: IScoreGradeService

    // region variables
    //设置是否自动停止的标识
    private var shouldAutoFinish = false

    //JS配置的配置参数
    private var autoCuttingConfig = ""

    //开头录音时是否切除静音的时间
    private var beginSilenceDuration = 0

    //结尾录音时是否切除静音的时间
    private var endSilenceDuration = 0

    //录音最大时间
    private var maxRecordDuration = 150F
    // endregion

    init {
        setInputType(IScorerRecorder.InputType.OutSourcePCM)
    }

    override fun init(): Completable {
        SproutLog.i(TAG, "init")
        // Asset loading runs on an IO thread only once subscribed, and completes after
        // loadAssetModule returns; an exception thrown inside create reaches the subscriber as an
        // error.
        return Completable.create {
            SproutAssetIniter.loadAssetModule(SproutApplication.instance)
            SproutLog.i(TAG, "init Complete")
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
    }

    override fun autoCuttingConfig(): String {
        return autoCuttingConfig
    }

    override fun setAutoCuttingConfig(config: String) {
        SproutLog.i(TAG, "setAutoCuttingConfig: $config")
        autoCuttingConfig = config
        // An empty string leaves the three fields unchanged; otherwise each key present overwrites
        // its field, e.g. autoCut true plus endSilenceDuration 500 sets shouldAutoFinish and
        // endSilenceDuration and keeps beginSilenceDuration. JSON that is not an object makes
        // asJsonObject throw.
        if (autoCuttingConfig.isNotEmpty()) {
            val parser = JsonParser()
            val configObject = parser.parse(autoCuttingConfig).asJsonObject
            if (configObject.has("autoCut")) {
                shouldAutoFinish = configObject["autoCut"].asBoolean
            }
            if (configObject.has("beginSilenceDuration")) {
                beginSilenceDuration = configObject["beginSilenceDuration"].asInt
            }
            if (configObject.has("endSilenceDuration")) {
                endSilenceDuration = configObject["endSilenceDuration"].asInt
            }
        }
    }

    override fun setInputType(inputType: IScorerRecorder.InputType) {
        // Repeating the current type keeps the existing service instead of asking the factory for
        // a new one.
        if (this.inputType == inputType) {
            return
        }
        this.inputType = inputType
        gradeScoreManager = gradeScoreManagerFactory(inputType)
    }

    override fun maxRecordDuration(): Int {
        SproutLog.i(TAG, "maxRecordDuration: $maxRecordDuration")
        // Kept as a Float for startScoring; since the setter only takes Int, this returns the last
        // value set, or 150 by default.
        return maxRecordDuration.toInt()
    }

    override fun setMaxRecordDuration(duration: Int) {
        SproutLog.i(TAG, "setMaxRecordDuration: $duration")
        maxRecordDuration = duration.toFloat()
    }

    override fun voiceRecordVolume(): Float {
        return gradeScoreManager.voiceRecordVolume()
    }

    override fun start(modelFileName: String, scorerMeta: String, audioCollectionMedta: String) {
        SproutLog.i(TAG, "start $modelFileName  $scorerMeta   $audioCollectionMedta")
        val parser = JsonParser()
        val scorerMetaJson = parser.parse(scorerMeta).asJsonObject
        var preId: String? = scorerMeta
        var refText = ""
        // A readaloud type sends refText as the spoken text and no exercise id; any other type
        // sends empty text and the whole scorerMeta string as the exercise id. A missing type key
        // makes this line throw.
        val type = scorerMetaJson["type"].asString
        if (type == "readaloud") {
            refText = scorerMetaJson["refText"].asString
            preId = null
        }
        // The model name is resolved against the directory dirProvider returns now, e.g. /a/course
        // and m.bin give /a/course/m.bin.
        val realtiveModel = File(dirProvider(), modelFileName).absolutePath
        // Auto-finish and silence cutting are not settings of the scoring service; they are only
        // logged here.
        SproutLog.i(TAG, "autoFinish=$shouldAutoFinish silence=$beginSilenceDuration/$endSilenceDuration")
        // Scores are requested on a fixed 0 to 100 range, not as full score, using the current
        // maxRecordDuration; audioCollectionMedta must parse as a JSON object.
        gradeScoreManager.startScoring(
            spokenText = refText,
            exerciseId = preId,
            modelPath = realtiveModel,
            maxDuration = maxRecordDuration,
            isFullScore = false,
            scoreRangeMin = 0f,
            scoreRangeMax = 100f,
            audioCollectionMeta = parser.parse(audioCollectionMedta).asJsonObject,
            callback = WrapCallback()
        )
    }

    override fun pause() {
        SproutLog.i(TAG, "pause")
        gradeScoreManager.cancelScoring()
    }

    override fun resume() {
        SproutLog.i(TAG, "resume")
        gradeScoreManager.releaseScorer()
    }

    override fun stop() {
        SproutLog.i(TAG, "stop")
        gradeScoreManager.stopScoring()
    }

    override fun setListener(callback: IScorerRecorder.RecorderCallback) {
        listener = callback
    }

    /**
     * Being inner, it reads the listener field when each callback fires, so a listener set after
     * start still receives results.
     */
    private inner class WrapCallback : IScoreGradeService.StartRecorderCallback {
        override fun onStart() {
            listener?.onStopped()
            SproutLog.i(TAG, "onRecorderStart")
        }

        override fun onVolume(volum: Float) {

        }

        /**
         * Packs the four values into one object, e.g. 87, a detail element, a path and 3.2 become
         * scoreOverall 87, audioFilePath, audioDuration 3.2 and scoreDetail, and hands its string
         * form to the listener.
         */
        override fun onResult(scoreOverall: Number, scoreDetail: JsonElement, audioFilePath: String, audioDuration: Float) {
            val response = JsonObject()
            response.addProperty("scoreOverall", scoreOverall)
            response.addProperty("audioFilePath", audioFilePath)
            response.addProperty("audioDuration", audioDuration)
            response.add("scoreDetail", scoreDetail)
            val content = response.toString()
            listener?.onFinalResult(content)

        }

        override fun onError(error: Throwable) {
            error.printStackTrace()
            SproutLog.e(TAG, "onRecorderError", error)
            // Every service error maps to code 1500 with a fixed message; the throwable itself is
            // only logged.
            listener?.onError(1500, "onRecorder start Error")
        }

        override fun onStop(filePath: String?) {
            // A null path sends nothing to the listener.
            filePath?.let { listener?.onPartialResult(it) }
        }
    }

    companion object {
        private const val TAG = "AIXScoreGrade"
    }

}
