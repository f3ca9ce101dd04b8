/*
 * Exercises cross-process calls and the in-process bus under Robolectric. The first test binds an
 * in-process CoherenceService, registers MAIN through MultiProcessHelper, then plays a WEB process
 * by hand with messenger receivers, checking that a greeting sent before WEB registered reaches it
 * afterwards and that MAIN accepts calls only from the expected sender. The second test checks
 * that a channel observer gets only values set after it subscribed, that a removed observer hears
 * nothing, and that a lifecycle-bound interface observer stops once its owner is destroyed.
 */
package com.liulishuo.coherence

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.liulishuo.coherence.bus.Bus
import com.liulishuo.coherence.messenger.MessengerReceiver
import com.liulishuo.coherence.messenger.MessengerSender
import com.liulishuo.coherence.process.CallService
import com.liulishuo.coherence.process.CoherenceService
import com.liulishuo.coherence.process.ControlChannel
import com.liulishuo.coherence.process.MultiProcessHelper
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Coherence: processes find each other through CoherenceService and call each other; the in-process bus. */
@RunWith(RobolectricTestRunner::class)
class CoherenceTest {

    interface Greeting {
        fun hello(text: String, count: Int)
    }

    /** A process other than this one: its control and message binders, and what reached it. */
    private class OtherProcess {
        /**
         * Filled by the control receiver with the binders the service hands to WEB, keyed by
         * process name.
         */
        val peers = HashMap<String, IBinder>()
        val greetings = mutableListOf<String>()
        val control = MessengerReceiver(ControlChannel::class.java, object : ControlChannel {
            override fun receiveBinders(binders: HashMap<String, IBinder>) = peers.putAll(binders)
        }, Schedulers.trampoline()).target()
        val messages = MessengerReceiver(Greeting::class.java, object : Greeting {
            override fun hello(text: String, count: Int) {
                greetings += "$text x$count"
            }
        }, Schedulers.trampoline()).target()
    }

    /**
     * Runs every message queued on the paused main looper, so pending deliveries happen before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun processesRegisteredWithTheServiceCallEachOther() {
        val app = RuntimeEnvironment.getApplication()
        // The binder from onBind is what the shadow returns for any bindService to
        // CoherenceService, so the helper talks to this instance.
        val service = Robolectric.buildService(CoherenceService::class.java).create().get().onBind(Intent())!!
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CoherenceService::class.java), service)

        val received = mutableListOf<String>()
        MultiProcessHelper.a(app, "MAIN") {
            MultiProcessHelper.a("WEB", Greeting::class.java, object : Greeting {
                override fun hello(text: String, count: Int) {
                    received += "$text x$count"
                }
            })
        }
        MultiProcessHelper.g("WEB", Greeting::class.java).hello("sent before WEB was known", 1)
        idle()

        val web = OtherProcess()
        // WEB registers through the service's CallService interface, handing over the binders of
        // its control and message receivers.
        MessengerSender(CallService::class.java, service).asInterface().registerProcess("WEB", web.control, web.messages)
        idle()
        assertEquals(setOf("MAIN"), web.peers.keys)
        // WEB learns only MAIN's binder, and the greeting queued before WEB existed is delivered
        // on registration.
        assertEquals(listOf("sent before WEB was known x1"), web.greetings)

        MessengerSender(Greeting::class.java, web.peers.getValue("MAIN"), from = "WEB").asInterface().hello("pay", 2)
        // Both calls go to MAIN's binder; only the one tagged from WEB is expected to reach
        // received, the GAME one is dropped.
        MessengerSender(Greeting::class.java, web.peers.getValue("MAIN"), from = "GAME").asInterface().hello("not for MAIN", 3)
        MultiProcessHelper.X(Greeting::class.java).hello("to all", 4)
        idle()
        assertEquals(listOf("pay x2"), received)
        // WEB gets the queued greeting and then the to-all call, in that order.
        assertEquals(listOf("sent before WEB was known x1", "to all x4"), web.greetings)
    }

    @Test
    fun busChannelsDeliverOnlyNewValuesAndListenersLiveWithTheirOwner() {
        val bus = Bus.getDefault()
        // This value is set before anyone observes the channel, and the observer added next is
        // expected never to see it.
        bus.channel("scan_result").value = "old"
        val values = mutableListOf<Any>()
        bus.gU("scan_result").observeForever { values += it }
        Bus.aeS().with("scan_result").value = "new"
        assertEquals(listOf<Any>("new"), values)

        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        // STARTED makes the owner active, so the observer bound to it would receive values had it
        // not been removed.
        owner.registry.currentState = Lifecycle.State.STARTED
        // An observer bound to an owner can still be removed before the owner ends.
        val removed = Observer<Any> { values += "after removal" }
        bus.channel("scan_result").observe(owner, removed)
        bus.channel("scan_result").removeObserver(removed)
        bus.channel("scan_result").value = "newer"
        assertEquals(listOf<Any>("new", "newer"), values)

        val calls = mutableListOf<String>()
        bus.observe(Greeting::class.java, owner, object : Greeting {
            override fun hello(text: String, count: Int) {
                calls += text
            }
        })
        bus.getProxy(Greeting::class.java).hello("while alive", 1)
        // Destroying the owner is expected to drop the Greeting observer, so the second proxy call
        // reaches no one.
        owner.registry.currentState = Lifecycle.State.DESTROYED
        bus.getProxy(Greeting::class.java).hello("after destroy", 1)
        assertEquals(listOf("while alive"), calls)
    }
}
