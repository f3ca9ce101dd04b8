/*
 * Binds a player name to a token and reports name/token pairs to a listener.
 */
package com.liulishuo.lingococos2dx.aix.bridge

/**
 * 播放器信息管理类  提供绑定方法
 */
interface IMediaInfoManager {
    /**
     * 绑定一个播放器以及视频帧数据实例
     */
    fun bind(name: String, token: String)

    /**
     * 设置监听一些播放流事件
     */
    fun setInfoListener(listener: (name: String, token: String) -> Unit)

    fun unBind()

}
