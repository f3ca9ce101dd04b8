package com.liulishuo.sprout.jsbridge

import android.content.Context
import com.google.gson.JsonArray

/**
 * 对话配音的合成 合成和导出
 *
 */
interface IHybrid {
    /**
     * 混合配音
     *
     * @param dir 所在目录
     * @param dubs  VoiceParam列表信息
     * @param bgmName 背景音乐文件名
     * @param activityId 活动Id
     * @param context 上下文
     * @param callback  Webview Callback
     */
    fun mixDubVoice(dir: String, dubs: JsonArray, bgmName: String, activityId: String,context: Context, callback: HybridCallback)

    /**
     * 输出视频导出至相册
     *
     * @param dir 所在目录
     * @param videoName 视频名称带后缀
     * @param voicePath 音频路径
     * @param exportFileName 导出文件名称不带后缀
     * @param context Context
     * @param callback WebView Callback
     */
    fun exportVideo(dir:String, videoName : String, voicePath:String ,exportFileName : String, context: Context, callback: HybridCallback)

    interface HybridCallback {
        fun onSuccess()
        fun onHybridVoiceReady(hybridVoice: String)
        fun onError(error: Throwable)
    }

    open class HybridException(cause: Throwable? = null) : Exception(cause)
    class BGMNotExistedException(cause: Throwable? = null): HybridException(cause)
    class BGMDamagedException(cause: Throwable? = null): HybridException(cause)
    class BGMOutOfRangeException(cause: Throwable? = null): HybridException(cause)
    class VideoNotExistedException(cause: Throwable? = null): HybridException(cause)
    class HybridVoiceNotExistedException(cause: Throwable? = null): HybridException(cause)
    class AlbumWriteNotAuthorizedException(cause: Throwable? = null): HybridException(cause)
    class ExportToAlbumFailed(cause: Throwable? = null): HybridException(cause)
}
