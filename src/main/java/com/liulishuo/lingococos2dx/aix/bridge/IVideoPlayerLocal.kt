/*
 * Declares a local video player that loads one path through preload. Its PreloadActionType says
 * whether to autoplay, append to a queue or leave the behaviour undefined. The player then plays
 * the whole item, a millisecond range, or from a seek point. Listeners are added and removed
 * individually, so several may be registered. Instances come from a Factory held in a shared
 * companion slot, which is null until setFactory is called.
 */
package com.liulishuo.lingococos2dx.aix.bridge

import java.io.Serializable

interface IVideoPlayerLocal : ISourceProvider {

    fun setListener(callback: EventCallback)
    fun removeListener(callback: EventCallback)

    /**
     * 初始化时预加载地址
     */
    fun preload(videoPath: String, actionNative: PreloadActionType)

    /**
     * 播放已有内容
     */
    fun playPreload()

    /**
     * 播放区间
     * @param start Milliseconds.
     * @param end Milliseconds.
     * @param autoPlay 是否自动播放
     */
    fun playRange(start: Long, end: Long, autoPlay: Boolean): Boolean

    fun resume()
    fun pause()
    fun play()
    fun playIfNeedRestart()
    fun stop()
    fun release()
    fun isPlaying(): Boolean

    /**
     * 设置是否循环播放
     */
    fun setLoop(loop: Boolean)

    fun getVolume(): Float
    fun setVolume(volume: Float)

    /**
     * 设置是否需要静音
     */
    fun setMute(mute: Boolean)

    /**
     * @return 是否需要静音
     */
    fun isMuted(): Boolean

    fun currentTime(): Int
    fun duration(): Int

    /**
     * Takes seconds as a Float, unlike playRange, which takes milliseconds as Long.
     */
    fun seekTo(time: Float /* seconds */, autoPlay: Boolean)

    /**
     * 预加载（初始化时）的行为
     */
    enum class PreloadActionType : Serializable {
        /**
         * 未定义的类型
         */
        UNDEFINED,

        /**
         * 需要自动播放
         */
        AUTO_PLAY,

        /**
         * 自动追加到队列尾部
         */
        AUTO_APPEND
    }

    interface EventCallback {
        fun onStart()
        fun onPlayingChanged(playing: Boolean)
        fun onError(ex: Exception)
        fun onFinish()
        fun onPause()
        fun onStop()
    }

    interface Factory {
        companion object {
            /**
             * This slot is separate from IScorerRecorder's, so registering one factory does not
             * affect the other.
             */
            private var factory: Factory? = null


            /**
             * 注册工厂方法的缓存，供对象创建的时候使用；
             */
            fun setFactory(factory: Factory?) {
                // Qualified to reach the companion property shadowed by the parameter.
                IVideoPlayerLocal.Factory.factory = factory
            }

            /**
             * 获取工厂方法的缓存
             */
            fun getFactory(): Factory? {
                return factory
            }
        }

        /**
         * 内部创建
         */
        fun create(): IVideoPlayerLocal
    }
}
