/*
 * Lifecycle contract that CocosLife implements and that BaseVideoPlayerBridge delegates to.
 */
package com.liulishuo.lingococos2dx.aix.bridge

interface ICocosLife {
    fun isForeground(): Boolean
    fun initLifecycle()
    fun listenerReForeground(callback: () -> Unit)
    fun listenerBackground(callback: () -> Unit)
    fun destroyLifecycle()

    /**
     * 暂停生命周期事件
     */
    fun pauseRecordLife()
    fun resumeRecordLife()

}
