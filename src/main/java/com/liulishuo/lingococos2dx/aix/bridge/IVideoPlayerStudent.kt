/*
 * Declares the student-side video player with two independent flows, publishing and previewing.
 * Each flow is prepared through its own Completable and can be checked with its isPreparedFor
 * method. It is then started or stopped with calls that return a Boolean. isPublishing and
 * isPreviewing report whether each channel has been joined. Events for both flows share one
 * EventCallback.
 */
package com.liulishuo.lingococos2dx.aix.bridge

import io.reactivex.Completable

interface IVideoPlayerStudent : ISourceProvider {
    interface EventCallback {
        /**
         * 发布开始
         */
        fun onPublishStarted()

        /**
         * 发布停止
         */
        fun onPublishStopped()

        /**
         * 预览开始
         */
        fun onPreviewStarted()

        /**
         * 预览停止
         */
        fun onPreviewStopped()

        fun onError(ex: Exception)
    }

    /**
     * Takes a single callback and offers no removal, unlike the local player.
     */
    fun setListener(callback: EventCallback)

    /**
     * 释放资源
     */
    fun release()

    /**
     * 设置是否需要静音
     */
    fun setMute(mute: Boolean)

    /**
     * 是否静音
     */
    fun isMuted(): Boolean

    /**
     * @return 获取音量
     */
    fun getVolume(): Float

    /**
     * @param: 设置音量
     */
    fun setVolume(volume: Float)

    /**
     * 预加载发布数据
     */
    fun prepareForPublish(): Completable

    /**
     * 是否准备了发布数据
     */
    fun isPreparedForPublish(): Boolean

    /**
     * 预加载预览数据
     */
    fun prepareForPreview(): Completable

    /**
     * 是否准备了预览数据
     */
    fun isPreparedForPreview(): Boolean

    /**
     * 是否已经加入发布频道
     */
    fun isPublishing(): Boolean

    /**
     * 是否已经加入预览频道
     */
    fun isPreviewing(): Boolean

    /**
     * 开始发布
     */
    fun startPublish(): Boolean

    /**
     * 停止发布
     */
    fun stopPublish(): Boolean

    /**
     * 开始预览
     */
    fun startPreview(): Boolean

    /**
     * 停止预览
     */
    fun stopPreview(): Boolean

    fun resume()
    fun pause()
}
