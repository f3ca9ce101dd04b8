/*
 * Switches the app's AIX media backend between a Zego-based implementation and a local one by
 * installing a matching AixFactory. init releases any active backend right away. It then returns a
 * Completable that brings up the requested backend and records it in currentSupport only once that
 * Completable completes. For Zego, the Zego engine is initialized first and the factory is
 * installed only after that succeeds.
 */
package com.liulishuo.sprout.aix

import android.content.Context
import com.liulishuo.lingococos2dx.aix.bridge.AixFactory
import com.liulishuo.lingococos2dx.aix.bridge.IBackgroundAudioPlayer
import com.liulishuo.lingococos2dx.aix.bridge.IMediaInfoManager
import com.liulishuo.lingococos2dx.aix.bridge.IRoomManager
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerStudent
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerTeacher
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.aix.local.LocalAixFactory
import com.liulishuo.sprout.aix.zego.ZegoBackgroundAudioPlayer
import com.liulishuo.sprout.aix.zego.ZegoManager
import com.liulishuo.sprout.aix.zego.ZegoMediaInfoManager
import com.liulishuo.sprout.aix.zego.ZegoRoomManager
import com.liulishuo.sprout.aix.zego.ZegoVideoPlayerStudent
import com.liulishuo.sprout.aix.zego.ZegoVideoPlayerTeacher
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.appPreferences
import io.reactivex.Completable
import io.reactivex.CompletableSource
import java.io.File

object AIXManager {
    enum class AIXSupport {
        ZeGo,
        Local
    }

    private const val TAG = "AIXManager"

    /**
     * Volatile so a value written from the completion callback is seen by later init calls on
     * other threads. Null means no backend is recorded, which includes the time between disposal
     * and completion of the next init.
     */
    @Volatile
    private var currentSupport: AIXSupport? = null

    /**
     * Asking for the backend that is already recorded completes at once without reinitializing.
     * The old backend is released when init is called, not when the result is subscribed. If the
     * new init fails or is never subscribed, currentSupport stays null, and any later call
     * initializes again.
     */
    fun init(support: AIXSupport, context: Context): Completable {
        if (support == currentSupport) return Completable.complete()
        currentSupport?.let {
            disposeSupport(it, context)
        }
        return when (support) {
            AIXSupport.ZeGo -> initByZego(context)
            AIXSupport.Local -> initByLocal(context)
        }.doOnComplete {
            currentSupport = support
        }
    }

    private fun disposeSupport(support: AIXSupport, context: Context) {
        when (support) {
            AIXSupport.ZeGo -> ZegoManager.release()
            AIXSupport.Local -> {}
        }
        currentSupport = null
    }


    private fun initByLocal(context: Context): Completable {
        // Deferred work: the global factory is replaced only when this Completable is subscribed.
        return Completable.create {
            AixFactory.setFactory(LocalAixFactory(context))
            it.onComplete()
        }
    }

    private fun initByZego(context: Context): Completable {
        // The factory is installed only after ZegoManager.init completes. If that init errors, the
        // factory is left unchanged and the error reaches the subscriber.
        return ZegoManager.init(SproutApplication.instance).andThen(
            CompletableSource {
                SproutLog.d("initAixEnvironment", "begin initFactoryByZego")
                initFactoryByZego(context)
                SproutLog.d("initAixEnvironment", "end initFactoryByZego")
                it.onComplete()
            }
        )
    }

    private fun initFactoryByZego(context: Context) {
        // This is a lambda rather than a value, so the aix_student_video cache directory is
        // created, if absent, only when it is invoked, and its absolute path is returned.
        val streamCache = {
            val dir =
                File(SproutApplication.instance.cacheDir, "aix_student_video").apply { mkdirs() }
            dir.absolutePath
        }
        // Every property is a getter, so each access builds a new wrapper around the current
        // ZegoManager.liveRoom() instead of caching an instance.
        AixFactory.setFactory(object : AixFactory {
            override val mediaInfoManager: IMediaInfoManager
                get() = ZegoMediaInfoManager(ZegoManager.liveRoom())
            override val roomManager: IRoomManager
                get() = ZegoRoomManager(ZegoManager.liveRoom())
            override val videoPlayerStudent: IVideoPlayerStudent
                get() {
                // Missing room user data only logs a warning; the player is still built, with an
                // empty stream id.
                if (ZegoRoomManager.userData == null) {
                    SproutLog.w(TAG, "student Factory ZegoRoomManager.roomUserData == null")
                }
                // The camera rotation is read from app preferences and is 0 when unset.
                val rotation = context.appPreferences().getInt("aix_camera_rotation", 0)
                return ZegoVideoPlayerStudent(
                    ZegoManager.liveRoom(),
                    ZegoManager.videoRenderCallbackWrap(),
                    ZegoManager.livePlayerCallbackWrap(),
                    ZegoRoomManager.userData?.streamId ?: "",
                    rotation,
                    streamCache
                )
            }
            override val videoPlayerTeacher: IVideoPlayerTeacher
                get() {
                    if (ZegoRoomManager.userData == null) {
                        SproutLog.w(TAG, "teacher factory ZegoRoomManager.roomUserData == null")
                    }
                    return ZegoVideoPlayerTeacher(
                        ZegoManager.liveRoom(),
                        ZegoManager.videoRenderCallbackWrap(),
                        ZegoRoomManager.userData?.teacherStreamId ?: "",
                        ZegoManager.livePlayerCallbackWrap()
                    )
                }
            override val backgroundAudioPlayer: IBackgroundAudioPlayer
                get() = ZegoBackgroundAudioPlayer()
        })
    }
}
