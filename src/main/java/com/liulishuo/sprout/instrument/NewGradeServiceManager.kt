/*
 * Records speech through an IRecorder while three processors save a WAV file, encode an MP3 and
 * score the audio locally, then turns the scorer's JSON report into a result callback and an
 * upload. startScoring stores the text, metadata and callback, builds fresh processors and hands
 * them to the recorder before starting it. The recorder's stop callback then runs onStop, which
 * reads those same fields. isStop is shared by startScoring, onStop and stopScoring so that
 * stopScoring acts only while a recording runs.
 */
package com.liulishuo.sprout.instrument

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.liulishuo.engzo.lingorecorder.processor.WavProcessor
import com.liulishuo.lingoscorer.EngzoLingoScorerBuilder
import com.liulishuo.lingoscorer.LingoScorer
import com.liulishuo.lingoscorer.TelisLingoScorerBuilder
import com.liulishuo.sprout.processor.LocalScorerProcessor
import com.liulishuo.sprout.processor.SoxEncoderProcessor
import com.liulishuo.sprout.utils.SproutLog
import java.io.File

class NewGradeServiceManager(
    private val context: Context,
    private val recordManager: IRecorder,
    private val recordStoragePath: () -> String)
    : IScoreGradeService {
     private  var spokenText: String? = null
     private  var recorderCallback: IScoreGradeService.StartRecorderCallback? = null
     private  var audioCollectionMeta: JsonObject? = null
    private var wavProcessor: WavProcessor? = null
    private  var mp3Processor: SoxEncoderProcessor? = null
    private  var localScorerProcessor: LocalScorerProcessor? = null
     /**
      * True when no recording is running: set false only after startRecording returns, and back to
      * true by onStop or stopScoring.
      */
     private  var isStop: Boolean

    init {

        // Registered once, these forward to whichever recorderCallback the latest startScoring
        // stored.
        recordManager.configureCallback {
            assignOnStartFunc {
                recorderCallback?.onStart()
                SproutLog.i(TAG, "start")
            }
            assignOnStopFunc(this@NewGradeServiceManager::onStop)
            assignVolumeFunc { recorderCallback?.onVolume(it) }
            assignErrorFunc(this@NewGradeServiceManager::handleError)
        }
        isStop = true
    }

    private fun onStop(duration: Float) {

        try {
            SproutLog.i(TAG, "stop from record callback $duration")

            // A missing scorer or a report that is not a JSON object falls into the catch and
            // reaches the caller as ScorerErrorException.
            val jo = JsonParser().parse(localScorerProcessor!!.report).asJsonObject

            // An error key ends the call with ScorerEndException and skips the upload; the finally
            // block still resets isStop.
            if (jo.has("error")) {
                recorderCallback?.onError(IScoreGradeService.ScorerEndException())
                return
            }

            SproutLog.i(TAG, "onRecorderStop $jo")

            // An absent overall field yields 0, so a report of {} gives a score of 0.
            val overall: Number = jo.get("overall")?.asNumber ?: 0
            recorderCallback?.onResult(
                overall,
                jo,
                wavProcessor!!.filePath,
                duration
            )

            // Any exception from onResult or the upload is caught below, so a caller can get
            // onResult followed by onError.
            val mp3Output = mp3Processor!!.filePath

            RecordUploadManager.uploadRecording(
                context,
                mp3Output,
                audioCollectionMeta,
                jo,
                duration,
                spokenText!!
            )
        } catch (e: Exception) {
            e.printStackTrace()
            recorderCallback?.onError(IScoreGradeService.ScorerErrorException())
        } finally {
            isStop = true
        }


    }

    /**
     * Recorder errors reach the caller unchanged, unlike onStop, which wraps its failures in
     * scorer exceptions.
     */
    private fun handleError(e: Throwable) {
        e.printStackTrace()
        SproutLog.e(TAG, "handleError", e)
        recorderCallback?.onError(e)
    }

    override fun startScoring(
        spokenText: String,
        exerciseId: String?,
        modelPath: String,
        maxDuration: Float,
        isFullScore: Boolean,
        scoreRangeMin: Float,
        scoreRangeMax: Float,
        audioCollectionMeta: JsonObject?,
        callback: IScoreGradeService.StartRecorderCallback
    ) {

        // Stored first so that onStop and the error paths see this call's text, metadata and
        // callback.
        this.spokenText = spokenText
        this.audioCollectionMeta = audioCollectionMeta
        recorderCallback = callback

        try {
            wavProcessor = WavProcessor(
                File(
                    recordStoragePath(),
                    "${System.currentTimeMillis()}.wav"
                ).absolutePath
            )

            mp3Processor = SoxEncoderProcessor(object : SoxEncoderProcessor.OutputFileGenerator {
                override fun generateOutputFile() = File(
                    recordStoragePath(),
                    "${System.currentTimeMillis()}.mp3"
                ).absolutePath
            })

            localScorerProcessor = createScorer(
                context,
                spokenText,
                exerciseId,
                modelPath,
                isFullScore,
                scoreRangeMin,
                scoreRangeMax
            )

            // The provider reads the fields when the recorder calls it; the keys name each output.
            recordManager.setProcessorsProvider {
                mapOf(
                    "wav" to wavProcessor!!,
                    "mp3" to mp3Processor!!,
                    "score" to localScorerProcessor!!
                )
            }
            // maxDuration is truncated, so 9.7 seconds becomes 9.
            recordManager.startRecording(maxDuration.toInt())
            isStop = false
        } catch (e: Exception) {
            SproutLog.e(TAG, "start error ", e)
            callback.onError(e)
            recordManager.stop()
        }
    }

    /**
     * Throws ScorerModelNotFoundException when modelPath is absent. Otherwise it uses the sentence
     * builder when exerciseId is null and the exercise builder otherwise, and attaches a handler
     * that forwards trimmed real-time output.
     */
    private fun createScorer(
        context: Context,
        spokenText: String,
        exerciseId: String?,
        modelPath: String,
        isFullScore: Boolean,
        scoreRangeMin: Float,
        scoreRangeMax: Float
    ): LocalScorerProcessor {
        val modelFile = File(modelPath)
        if (!modelFile.exists()) {
            throw IScoreGradeService.ScorerModelNotFoundException()
        }

        SproutLog.i(
            TAG,
            "createScoreGrade " + spokenText + " " + exerciseId + " " + modelPath + " " +
            scoreRangeMin + " " + scoreRangeMax
        )

        val localScorerProcessor: LocalScorerProcessor

        if (exerciseId == null) {
            localScorerProcessor = LocalScorerProcessor(
                context,
                EngzoLingoScorerBuilder().setSentence(
                    EngzoLingoScorerBuilder.Sentence(
                        modelFile.absolutePath, spokenText
                    )
                ),
                isFullScore, scoreRangeMin, scoreRangeMax
            )
        } else {
            localScorerProcessor = LocalScorerProcessor(
                context,
                TelisLingoScorerBuilder().setExercise(
                    TelisLingoScorerBuilder.Exercise(
                        exerciseId,
                        modelFile.absolutePath
                    )
                ),
                isFullScore, scoreRangeMin, scoreRangeMax
            )
        }

        localScorerProcessor.setRealTimeOutputHandler(object: LingoScorer.RealTimeOutputHandler {
            override fun onRealTimeOutput(s: String?) {
                SproutLog.i(TAG,"RealTimeOutput: $s")
                // This onStop carries real-time text and is separate from the recorder stop that
                // triggers the report.
                recorderCallback?.onStop(s!!.trim())
            }
        })
        return localScorerProcessor
    }

    override fun stopScoring() {
        SproutLog.i(TAG, "call stop recorder $isStop")
        // Makes repeated calls stop the recorder only once per recording.
        if (isStop) {
            return
        }
        isStop = true;
        // Detached first so no more real-time output reaches the caller after a stop request.
        localScorerProcessor?.setRealTimeOutputHandler(null)
        recordManager.stop()
    }

    override fun voiceRecordVolume(): Float {
        return recordManager.getVolume()
    }

    /**
     * Acts only on the scorer and leaves the recorder and isStop as they are.
     */
    override fun cancelScoring() {
        localScorerProcessor?.cancel()
    }

    override fun releaseScorer() {
        localScorerProcessor?.release()
    }

    companion object {
        private const val TAG = "GradeServiceManager"
    }
}
