/*
 * Exposes dub-show audio synthesis and video export to JavaScript and forwards each call to a
 * HybridDubShow. The JS callback is wrapped in an adapter that turns hybrid results and known
 * failures into bridge responses. The working directory is read from the dir function on every
 * call, not fixed at construction.
 */
package com.liulishuo.sprout.jsbridge

import android.content.Context
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod

class DubShowJsBridge(
    private val dir: () -> String,
    private val hybrid: HybridDubShow,
    private var context: Context
) : BaseSproutJsBridge() {

    /**
     * The dubs, background music and activity id are passed straight from the parameter object to
     * the mixer.
     */
    @JsMethod("synthesizeDubShow")
    fun synthesizeDubShow(
        param: DubShowVoiceParam,
        callback: Callback
    ) {
        hybrid.mixDubVoice(
            dir(),
            param.dubs,
            param.bgm,
            param.activityId,
            context,
            HybridCallback(
                callback
            )
        )
    }

    @JsMethod("exportDubShow")
    fun exportDubShow(
        param: ExportDubShowParam,
        callback: Callback
    ) {
        hybrid.exportVideo(
            dir(),
            param.video,
            param.synthesizedAudio,
            param.exportFileName,
            context,
            HybridCallback(
                callback
            )
        )
    }

    /**
     * Adapts IHybrid.HybridCallback to the bridge Callback: a plain success sends no payload,
     * while a ready voice sends its file name under the fileName key.
     */
    class HybridCallback(
        private val callback: Callback
    ) : IHybrid.HybridCallback {
        override fun onSuccess() {
            callback.success()
        }

        override fun onHybridVoiceReady(fileName: String) {
            callback.success(JsonObject().apply {
                addProperty("fileName", fileName)
            })
        }

        /**
         * Known hybrid failures map to fixed codes: 1601 for a missing bgm or recording, 1201 for
         * a missing video or track, and 1701 and 1702 for album permission and album export
         * failures. Any other error goes through Error.fromThrowable.
         */
        override fun onError(error: Throwable) {
            when (error) {
                is IHybrid.BGMNotExistedException -> {
                    callback.failure(Error.create(1601, "bgm或录音文件不存在", null))
                }
                is IHybrid.VideoNotExistedException -> {
                    callback.failure(Error.create(1201, "视频文件或替换音轨不存在", null))
                }
                is IHybrid.AlbumWriteNotAuthorizedException -> {
                    callback.failure(Error.create(1701, "相册写入未授权", null))
                }
                is IHybrid.ExportToAlbumFailed -> {
                    callback.failure(Error.create(1702, "导出至相册失败", null))
                }
                else -> {
                    callback.failure(Error.fromThrowable(error))
                }
            }
        }
    }
}
