package com.liulishuo.coherence.messenger

import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import com.liulishuo.coherence.base.CoherenceLog
import io.reactivex.Scheduler

/**
 * The receiving end of a [MessengerSender]: the calls that arrive at [target] run on [receiver], an
 * implementation of [clazz], on [scheduler]. A call that fails is logged; it cannot be answered.
 */
class MessengerReceiver<T : Any>(
    private val clazz: Class<T>,
    private val receiver: T,
    private val scheduler: Scheduler
) {

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        val call = Call.from(message, clazz.classLoader)
        if (call != null) {
            scheduler.scheduleDirect {
                try {
                    call.invoke(clazz, receiver)
                } catch (t: Throwable) {
                    CoherenceLog.e(TAG, "${clazz.name}.${call.methodName} failed", t)
                }
            }
        }
        call != null
    })

    /** The binder to hand to the other process. */
    fun target(): IBinder = messenger.binder

    private companion object {
        const val TAG = "MessengerReceiver"
    }
}
