package com.liulishuo.coherence.messenger

import android.os.IBinder
import android.os.Messenger
import android.os.RemoteException
import com.liulishuo.coherence.base.CoherenceLog

/**
 * Calls an interface implemented in another process: [asInterface] gives an implementation of
 * [clazz] whose calls are sent, one-way, to the [MessengerReceiver] behind [binder]. A call to a
 * process that has died is logged and dropped.
 */
class MessengerSender<T>(private val clazz: Class<T>, binder: IBinder, private val from: String? = null) {

    private val messenger = Messenger(binder)

    fun asInterface(): T = Call.proxy(clazz, { from }) { call ->
        try {
            messenger.send(call.toMessage())
        } catch (e: RemoteException) {
            CoherenceLog.e(TAG, "${clazz.name}.${call.methodName} not delivered", e)
        }
    }

    private companion object {
        const val TAG = "MessengerSender"
    }
}
