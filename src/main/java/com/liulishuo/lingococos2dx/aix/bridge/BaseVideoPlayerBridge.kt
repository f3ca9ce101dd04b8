package com.liulishuo.lingococos2dx.aix.bridge

import com.liulishuo.lingococos2dx.CocosContext
import com.liulishuo.lingococos2dx.CocosLog
import com.liulishuo.lingococos2dx.aix.media.IMediaService
import com.liulishuo.lingococos2dx.aix.media.OpenGlVideoConverter
import com.liulishuo.lingococos2dx.aix.media.VideoTextureInfo
import com.liulishuo.lingococos2dx.aix.utils.CountTime
import com.liulishuo.lingococos2dx.aix.utils.NativeCall
import org.json.JSONObject

@NativeCall
abstract class BaseVideoPlayerBridge(
    private val mediaService: IMediaService
) : BaseCocosBridge(), ICocosLife by CocosLife() {
    /**
     * The error code sent to native is the ordinal, so entries must keep their order:
     * CocosVideoPlayerErrorNone is 0 and CocosVideoPlayerErrorLoadFailed is 2.
     */
    protected enum class VideoPlayerError {
        CocosVideoPlayerErrorNone,

        /**
         * 文件不存在
         */
        CocosVideoPlayerErrorFileNotExist,

        /**
         * 文件加载失败
         */
        CocosVideoPlayerErrorLoadFailed,

        /**
         * 直播拉流断开
         */
        CocosVideoPlayerErrorLiveDisconnected,

        /**
         * 摄像头出现问题
         */
        CocosVideoPlayerErrorCamera,

        /**
         * 麦克风出现问题
         */
        CocosVideoPlayerErrorMic
    }

    override fun createFromNative(nativeObj: Long) {
        super.createFromNative(nativeObj)
        initLifecycle()
        listenerBackground { onBackground() }
        listenerReForeground { onReForeground() }
        mediaService.create()
        mediaService.f {

        }
        mediaService.h {
            it.printStackTrace()
            CocosLog.e("BaseVideoPlayerBridge", "mediaService error ", it)
        }
        mediaService.i {
            dispatchTexture(it)
        }
    }

    /**
     * The lifecycle listener is removed before the media service is released.
     */
    override fun destroyFromNative() {
        super.destroyFromNative()
        CocosLog.i("BaseVideoPlayerBridge", "callbackReleaseFromNative $mediaService")
        destroyLifecycle()
        mediaService.release()
    }

    /**
     * The data field is always present; this overload sends it as an empty string.
     */
    protected fun dispatchEvent(event: Int) {
        jniFlow("VideoPlayerEvent", JSONObject().apply {
            put("eventType", event)
            put("data", "")
        }.toString())
    }

    protected fun dispatchEvent(event: Int, data: String) {
        jniFlow("VideoPlayerEvent", JSONObject().apply {
            put("eventType", event)
            put("data", data)
        }.toString())
    }

    /**
     * Sends {"eventType", "data": "", "error": {"code": ordinal, "message"}}, for example code 1
     * for CocosVideoPlayerErrorFileNotExist.
     */
    protected fun dispatchError(event: Int, code: VideoPlayerError, msg: String) {
        jniFlow("VideoPlayerEvent", JSONObject().apply {
            put("eventType", event)
            put("data", "")
            put("error", JSONObject().apply {
                put("code", code.ordinal)
                put("message", msg)
            })
        }.toString())
    }

    protected fun dispatchTexture(data: VideoTextureInfo) {
        // Read once, so both blocks below refer to the same texture.
        val textureOption = data.textureOption
        // The second block hands that texture to OpenGlVideoConverter.recycleTexture.
        CocosContext.runInCocosThreadBlockCanIgnore(
            {
                jniFlow("receiveTexture") {
                    // The FPS rate is 12 only for VideoPlayerStudentBridge itself and 20 for every
                    // other class, subclasses of the student bridge included, because the class is
                    // compared exactly.
                    CountTime.countFps(
                        this@BaseVideoPlayerBridge.javaClass.simpleName + " aixProcessFps ",
                        if (this@BaseVideoPlayerBridge::class == VideoPlayerStudentBridge::class) {
                            12
                        } else {
                            20
                        }
                    )
                    // The lambda's last expression, textureOption, is the value passed to native.
                    textureOption
                }
            },
            {
                OpenGlVideoConverter.recycleTexture(textureOption)
            }
        )
    }

    abstract fun onBackground()

    abstract fun onReForeground()
}
