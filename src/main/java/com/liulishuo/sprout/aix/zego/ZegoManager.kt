package com.liulishuo.sprout.aix.zego

import android.app.Application
import com.liulishuo.sprout.live.utils.LiveXSDKContextEx
import com.liulishuo.sprout.live.utils.parseSignKey
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.zego.zegoliveroom.ZegoLiveRoom
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback
import io.reactivex.Completable

/**
 * Owns the one Zego live room engine an AIX lesson uses: init signs the engine in with the app id
 * and sign from the remote config, and the factories build the room, players and media info
 * manager around [liveRoom] and the two callback wraps made with it. release undoes init.
 */
object ZegoManager {
    private const val TAG = "ZegoManager"
    private const val CONFIG_APP_ID = "aixZegoAppId"
    private const val CONFIG_APP_SIGN = "aixZegoAppSign"

    @Volatile
    private var liveRoom: ZegoLiveRoom? = null
    private var videoRenderCallbackWrap: ZegoVideoRenderCallbackWrap? = null
    private var livePlayerCallbackWrap: ZegoLivePlayerCallbackWrap? = null

    /**
     * Completes once the engine reports init success; an engine already initialised completes at
     * once. Missing or malformed credentials, or an engine error code, fail it.
     */
    @Synchronized
    fun init(application: Application): Completable {
        if (liveRoom != null) return Completable.complete()
        return Completable.create { emitter ->
            val appId = SproutAppConfig.getConfigString(CONFIG_APP_ID).toLongOrNull()
            val appSign = SproutAppConfig.getConfigString(CONFIG_APP_SIGN)
                .takeIf { it.isNotEmpty() }?.let { runCatching { parseSignKey(it) }.getOrNull() }
            if (appId == null || appSign == null) {
                emitter.onError(IllegalStateException("aix zego appId or appSign is invalid"))
                return@create
            }
            ZegoLiveRoom.setSDKContext(LiveXSDKContextEx(application))
            ZegoLiveRoom.setTestEnv(!Config.isProduction)
            val room = ZegoLiveRoom()
            val started = room.initSDK(appId, appSign, IZegoInitSDKCompletionCallback { errorCode ->
                SproutLog.i(TAG, "initSDK $errorCode")
                if (errorCode == 0) {
                    synchronized(this) {
                        liveRoom = room
                        videoRenderCallbackWrap = ZegoVideoRenderCallbackWrap()
                        livePlayerCallbackWrap = ZegoLivePlayerCallbackWrap(room)
                    }
                    emitter.onComplete()
                } else {
                    room.unInitSDK()
                    emitter.onError(IllegalStateException("zego initSDK error $errorCode"))
                }
            })
            if (!started) {
                emitter.onError(IllegalStateException("zego initSDK not started"))
            }
        }
    }

    /**
     * The user the engine signs in to rooms as; set before a room is entered.
     */
    fun setUserInfo(userId: String, userName: String) {
        ZegoLiveRoom.setUser(userId, userName)
    }

    fun liveRoom(): ZegoLiveRoom = liveRoom ?: throw IllegalStateException("ZegoManager not init")

    fun videoRenderCallbackWrap(): ZegoVideoRenderCallbackWrap =
        videoRenderCallbackWrap ?: throw IllegalStateException("ZegoManager not init")

    fun livePlayerCallbackWrap(): ZegoLivePlayerCallbackWrap =
        livePlayerCallbackWrap ?: throw IllegalStateException("ZegoManager not init")

    @Synchronized
    fun release() {
        SproutLog.i(TAG, "release")
        livePlayerCallbackWrap?.release()
        livePlayerCallbackWrap = null
        videoRenderCallbackWrap?.release()
        videoRenderCallbackWrap = null
        liveRoom?.unInitSDK()
        liveRoom = null
    }
}
