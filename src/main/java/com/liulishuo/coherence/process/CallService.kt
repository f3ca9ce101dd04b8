package com.liulishuo.coherence.process

import android.os.IBinder

/**
 * What a process asks of [CoherenceService] when it binds: to be known under [name], with the
 * binder of its [ControlChannel] and the binder that receives the calls other processes send it.
 */
interface CallService {
    fun registerProcess(name: String, controlBinder: IBinder, messageBinder: IBinder)
}
