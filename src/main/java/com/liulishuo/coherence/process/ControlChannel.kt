package com.liulishuo.coherence.process

import android.os.IBinder

/**
 * Each process receives the other processes' binders, never its own entry.
 */
interface ControlChannel {

    /**
     * 接收其他进程的 [IBinder] 对象
     *
     * @param binders 进程名到该进程 [IBinder] 的映射
     */
    fun receiveBinders(binders: HashMap<String, IBinder>)
}
