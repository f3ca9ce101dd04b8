/*
 * Acts as a hub that lets separate processes find each other's binders. A client binds to the
 * service and calls registerProcess through a MessengerReceiver that dispatches calls on the
 * Android main thread. For each process name the service keeps a ControlChannel proxy and a
 * message binder, in two maps that share their keys. Each registration pushes binders both ways,
 * so every registered process ends up holding the message binders of all the others.
 */
package com.liulishuo.coherence.process

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.liulishuo.coherence.base.CoherenceLog
import com.liulishuo.coherence.messenger.MessengerReceiver
import com.liulishuo.coherence.messenger.MessengerSender
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import io.reactivex.android.schedulers.AndroidSchedulers

class CoherenceService : Service() {

    /**
     * A repeated name overwrites the earlier entry in both maps, which replaces that process's
     * channel and binder.
     */
    private val controlChannels: HashMap<String, ControlChannel> = HashMap()
    private val binders: HashMap<String, IBinder> = HashMap()

    private val callListener = object : CallService {

        override fun registerProcess(name: String, controlBinder: IBinder, messageBinder: IBinder) {
            controlChannels[name] = MessengerSender(ControlChannel::class.java, controlBinder).asInterface()
            binders[name] = messageBinder
            CoherenceLog.i("MultiProcessHelper", "CoherenceService registerProcess $name")
            // This must run after both maps are updated, because distributeBinders reads the new
            // name from each map with a non-null assertion.
            distributeBinders(name)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return MessengerReceiver(CallService::class.java, callListener, AndroidSchedulers.mainThread()).target()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId)
        CoherenceLog.i("MultiProcessHelper", "CoherenceService onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
        CoherenceLog.i("MultiProcessHelper", "CoherenceService create")
    }

    override fun onDestroy() {
        super.onDestroy()
        CoherenceLog.i("MultiProcessHelper", "CoherenceService onDestroy")
    }

    // Sends the new process's binder to every other registered process,
    // then sends all other processes' binders to the new process.
    private fun distributeBinders(name: String) {
        controlChannels.forEach {
            if (it.key != name) {
                it.value.receiveBinders(hashMapOf(Pair(name, binders.get(name)!!)))
            }
        }
        // When only one process is registered, the filter is empty and that process receives an
        // empty map.
        controlChannels[name]!!.receiveBinders(hashMapOf(*binders.filter { it.key != name }.toList().toTypedArray()))
    }
}
