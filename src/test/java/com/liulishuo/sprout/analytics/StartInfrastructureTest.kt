package com.liulishuo.sprout.analytics

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import backend.BackendServer
import com.liulishuo.coherence.messenger.MessengerReceiver
import com.liulishuo.coherence.messenger.MessengerSender
import com.liulishuo.coherence.process.CallService
import com.liulishuo.coherence.process.CoherenceService
import com.liulishuo.coherence.process.ControlChannel
import com.liulishuo.coherence.process.MultiProcessHelper
import com.liulishuo.sprout.AdvanceLoadX5Service
import com.liulishuo.sprout.crashpad.MonitorCrashService
import com.liulishuo.sprout.instrument.CoherenceHelper
import com.liulishuo.sprout.instrument.PayEvent
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.thanossdk.api.getInternalApi
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

/**
 * What SproutApplication's start sets up for analytics, monitoring and the processes: UMS events
 * of the other processes handed to UmsService (the main process's path is in CrashCaptureTest),
 * the Sensors install event, Thanos logging, the web process's pay result reaching the main
 * process through CoherenceHelper, and the X5 preload staying off.
 */
@RunWith(RobolectricTestRunner::class)
class StartInfrastructureTest {

    private val backend = BackendServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointTheAppAtTheBackend() {
        backend.pointTheAppAtIt(initApi = false)
    }

    @After
    fun stop() {
        backend.stop()
        ShadowApplication.setProcessName(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Job 78, other processes: Track hands events to UmsService, actions carry the last page. */
    @Test
    fun outsideTheMainProcessEventsGoToUmsServiceWithTheLastPage() {
        generateSequence { shadowOf(app).nextStartedService }.toList() // what the start started
        ShadowApplication.setProcessName("${app.packageName}:game")

        UmsHelper.trackPage("game", "cocos", mapOf("level" to "2"))
        UmsHelper.trackAction("finish", mapOf("page_name" to "result", "score" to "90"))

        val page = shadowOf(app).nextStartedService
        val action = shadowOf(app).nextStartedService
        assertEquals(UmsService::class.java.name, page.component!!.className)
        assertEquals("do_page", page.action)
        assertEquals("do_action", action.action)
        assertEquals("finish", action.getStringExtra("action"))
        assertEquals(
            mapOf("category" to "cocos", "page_name" to "result", "level" to "2", "score" to "90"),
            action.getSerializableExtra("params")
        )
    }

    /** Job 79: the Sensors start (the vendor SDK) marks the install as tracked. */
    @Test
    fun sensorsStartMarksTheInstallAsTracked() {
        assertFalse(app.sharedPreferences().getBoolean("isTrackInstall", false))
        SensorsEventHelper.initSensors(app, null)
        assertTrue(app.sharedPreferences().getBoolean("isTrackInstall", false))
    }

    /** Jobs 80 and 88: the start's monitoring and services; Thanos is live, X5 is not preloaded. */
    @Test
    fun theStartEnablesThanosAndLeavesTheX5PreloadOff() {
        assertTrue(getInternalApi()!!.isEnabled())
        SproutLog.d("StartInfrastructureTest", "logged through Thanos")

        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.toString(), MonitorCrashService::class.java.name in started)
        assertFalse(started.toString(), AdvanceLoadX5Service::class.java.name in started)
    }

    /** Job 86: a payment the web process reports reaches the main process's pay listeners. */
    @Test
    fun theWebProcessPayResultReachesTheMainProcess() {
        val service = Robolectric.buildService(CoherenceService::class.java).create().get().onBind(Intent())!!
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CoherenceService::class.java), service)
        // The start registered the main process's receivers; with a service on this host it now
        // registers under the same name.
        MultiProcessHelper.a(app, CoherenceHelper.MAIN_PROCESS_NAME) {}
        idle()

        val peers = HashMap<String, IBinder>()
        val commands = mutableListOf<String>()
        val control = MessengerReceiver(ControlChannel::class.java, object : ControlChannel {
            override fun receiveBinders(binders: HashMap<String, IBinder>) = peers.putAll(binders)
        }, Schedulers.trampoline()).target()
        val messages = MessengerReceiver(CoherenceHelper.ChildProcessCommand::class.java, object : CoherenceHelper.ChildProcessCommand {
            override fun logout() {
                commands += "logout"
            }
        }, Schedulers.trampoline()).target()
        MessengerSender(CallService::class.java, service).asInterface()
            .registerProcess(CoherenceHelper.WEB_VIEW_PROCESS_NAME, control, messages)
        idle()

        val paid = mutableListOf<String>()
        val remove = PayEvent.addListener { paid += it }
        MessengerSender(CoherenceHelper.WebToMainChannel::class.java, peers.getValue(CoherenceHelper.MAIN_PROCESS_NAME),
            from = CoherenceHelper.WEB_VIEW_PROCESS_NAME).asInterface().sendPaySuccess("order-7")
        CoherenceHelper.broadcastSender.logout()
        idle()
        remove()

        // Each test's start registered the main receivers again in this JVM, hence distinct().
        assertEquals(listOf("order-7"), paid.distinct())
        assertEquals(listOf("logout"), commands)
    }
}
