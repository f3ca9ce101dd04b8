package com.liulishuo.coherence.process

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.liulishuo.coherence.base.CoherenceLog
import com.liulishuo.coherence.messenger.Call
import com.liulishuo.coherence.messenger.MessengerReceiver
import com.liulishuo.coherence.messenger.MessengerSender
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Lets the processes of the app call each other through interfaces. Each process registers under
 * a name with [CoherenceService] (the first `a`), which hands it the message binders of the others.
 * Implementations registered here (the other two `a`) receive, on the main thread, the calls that
 * other processes make on senders from `g` (to one named process) or `X` (to all the others). A
 * call to a process not known yet waits until its binder arrives. The one-letter names are those
 * the app calls.
 */
object MultiProcessHelper {

    private const val TAG = "MultiProcessHelper"

    @Volatile
    private var processName: String? = null

    private val receivers = CopyOnWriteArrayList<Receiver>()

    private val peers = HashMap<String, Messenger>()

    private val waiting = HashMap<String, MutableList<Call>>()

    private class Receiver(val from: String?, val clazz: Class<*>, val target: Any)

    private val controlChannel = object : ControlChannel {
        override fun receiveBinders(binders: HashMap<String, IBinder>) {
            val flushed = synchronized(peers) {
                binders.map { (name, binder) ->
                    peers[name] = Messenger(binder)
                    CoherenceLog.i(TAG, "$processName knows $name")
                    name to waiting.remove(name).orEmpty()
                }
            }
            flushed.forEach { (name, calls) -> calls.forEach { send(name, it) } }
        }
    }

    /**
     * Registers this process as [name] with [CoherenceService]; [setup] registers its receivers
     * first, so no call that arrives finds them missing.
     */
    @JvmStatic
    fun a(context: Context, name: String, setup: () -> Unit) {
        processName = name
        setup()
        val controlBinder = MessengerReceiver(ControlChannel::class.java, controlChannel, AndroidSchedulers.mainThread()).target()
        val messageBinder = Messenger(Handler(Looper.getMainLooper()) { message -> dispatch(message) }).binder
        val connection = object : ServiceConnection {
            // A host that cannot bind the service (a JVM test host) answers with no binder.
            override fun onServiceConnected(component: ComponentName?, service: IBinder?) {
                MessengerSender(CallService::class.java, service ?: return).asInterface().registerProcess(name, controlBinder, messageBinder)
            }

            override fun onServiceDisconnected(component: ComponentName?) {
                CoherenceLog.w(TAG, "$name lost CoherenceService")
            }
        }
        val bound = context.applicationContext.bindService(
            Intent(context, CoherenceService::class.java), connection, Context.BIND_AUTO_CREATE
        )
        CoherenceLog.i(TAG, "$name binds CoherenceService: $bound")
    }

    /** [target] receives the calls on [clazz] from every other process. */
    @JvmStatic
    fun <T : Any> a(clazz: Class<T>, target: T) {
        receivers += Receiver(null, clazz, target)
    }

    /** [target] receives the calls on [clazz] from the process named [from]. */
    @JvmStatic
    fun <T : Any> a(from: String, clazz: Class<T>, target: T) {
        receivers += Receiver(from, clazz, target)
    }

    /** Calls on the result go to the process named [to]. */
    @JvmStatic
    fun <T> g(to: String, clazz: Class<T>): T = Call.proxy(clazz, { processName }) { send(to, it) }

    /** Calls on the result go to every other process known at the time of the call. */
    @JvmStatic
    fun <T> X(clazz: Class<T>): T = Call.proxy(clazz, { processName }) { call ->
        synchronized(peers) { peers.keys.toList() }.forEach { send(it, call) }
    }

    private fun send(to: String, call: Call) {
        val messenger = synchronized(peers) {
            val known = peers[to]
            if (known == null) waiting.getOrPut(to) { mutableListOf() } += call
            known
        } ?: return
        try {
            messenger.send(call.toMessage())
        } catch (e: RemoteException) {
            CoherenceLog.e(TAG, "${call.className}.${call.methodName} to $to not delivered", e)
            synchronized(peers) { if (peers[to] === messenger) peers.remove(to) }
        }
    }

    private fun dispatch(message: Message): Boolean {
        val call = Call.from(message, javaClass.classLoader) ?: return false
        val matching = receivers.filter { it.clazz.name == call.className && (it.from == null || it.from == call.from) }
        if (matching.isEmpty()) CoherenceLog.w(TAG, "no receiver for ${call.className} from ${call.from}")
        matching.forEach {
            try {
                call.invoke(it.clazz, it.target)
            } catch (t: Throwable) {
                CoherenceLog.e(TAG, "${call.className}.${call.methodName} failed", t)
            }
        }
        return true
    }
}
