/*
 * Wires the Cocos AIX bridge to this app's own code by installing two global factories, one for
 * local video players and one for AIXScoreGrade scorers. Each scorer receives a function that
 * picks a grading service by input type. OutSourcePCM uses one shared recorder that is fed audio
 * from whichever student player is attached. MIC uses a new microphone recorder. Neither factory
 * is installed until init runs.
 */
package com.liulishuo.sprout.aix

import android.content.Context
import com.liulishuo.lingococos2dx.CocosConfig
import com.liulishuo.lingococos2dx.aix.AixEventHandler
import com.liulishuo.lingococos2dx.aix.bridge.IScorerRecorder
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerStudent
import com.liulishuo.lingococos2dx.aix.media.IMediaOperate
import com.liulishuo.sprout.aix.binding.AIXScoreGrade
import com.liulishuo.sprout.aix.binding.LingoVideoPlayerLocal
import com.liulishuo.sprout.aix.binding.OutSourceAudioRecorder
import com.liulishuo.sprout.game.PathManager
import com.liulishuo.sprout.instrument.IScoreGradeService
import com.liulishuo.sprout.instrument.NewGradeServiceManager
import com.liulishuo.sprout.instrument.RecordManager
import com.liulishuo.sprout.utils.SproutLog

object JSBindingManager {
    fun init(context: Context) {
        IVideoPlayerLocal.Factory.setFactory(object : IVideoPlayerLocal.Factory {
            // A new player is built on each create call, and the telephone audio mode is read from
            // CocosConfig at that moment, so a later mode change only affects players created
            // afterwards.
            override fun create(): IVideoPlayerLocal = LingoVideoPlayerLocal(
                context = context,
                enableSound = true,
                soundIsOnSpeaker = CocosConfig.getAudioModeIsTelephone()
            )
        })

        IScorerRecorder.Factory.setFactory(object : IScorerRecorder.Factory {

            // Built once per factory object, on the first OutSourcePCM request, and shared by
            // every scorer this factory creates; the listener is registered only at that point, so
            // attach events before then do not reach it.
            private val outSourceAudioRecorder: OutSourceAudioRecorder by lazy {
                OutSourceAudioRecorder().also {
                    AixEventHandler.addListener(object : AixEventHandler.Event {
                        override fun onStudentPlayerAttached(media: IMediaOperate, student: IVideoPlayerStudent) {
                            // Routes the attached player's audio output into the recorder and
                            // makes the recorder report that player's volume.
                            media.audioOutput().addConsumer(outSourceAudioRecorder.getAudioConsumer()) // 建立联系
                            outSourceAudioRecorder.volumeProvider = { student.getVolume() }
                        }

                        override fun onStudentPlayerDetached(media: IMediaOperate, student: IVideoPlayerStudent) {
                            outSourceAudioRecorder.volumeProvider = null
                        }
                    })
                }
            }

            // The dir provider is bound to the search-path provider fetched during this create
            // call, so each scorer resolves model files through the provider current when it was
            // made.
            override fun create(): IScorerRecorder = AIXScoreGrade(
                gradeScoreManagerFactory = this::scoreManagerFactory,
                dirProvider = PathManager.instance.searchPathProvider()::getCourseDirPath
            )

            // Called by AIXScoreGrade on construction and on each change of input type;
            // OutSourcePCM reuses the shared recorder's thread recorder, MIC builds a new
            // RecordManager every time, and both use the app cache dir as their working path.
            private fun scoreManagerFactory(type: IScorerRecorder.InputType): IScoreGradeService {
                SproutLog.i("scoreManagerFactory", "create $type")
                return when (type) {
                    IScorerRecorder.InputType.OutSourcePCM -> {
                        NewGradeServiceManager(context, outSourceAudioRecorder.threadRecorder, { context.cacheDir.absolutePath })
                    }
                    IScorerRecorder.InputType.MIC -> {
                        NewGradeServiceManager(context, RecordManager(), {
                            context.cacheDir.absolutePath
                        })
                    }
                }
            }
        })
    }
}
