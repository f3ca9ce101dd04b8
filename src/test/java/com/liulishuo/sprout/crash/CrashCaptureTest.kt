package com.liulishuo.sprout.crash

import android.content.Context
import backend.BackendServer
import com.liulishuo.sprout.analytics.UmsAnalytics
import com.liulishuo.sprout.analytics.UmsGroundListener
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.crashpad.SproutCrashManager
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.utils.Config
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Crash capture as the start sets it up: the crash callback handed to Bugly keeps the main
 * process's crash over MMKV until the next start reports it to UMS, and the native crash hook
 * writes the annotation next to the minidumps. The report also shows the main process's UMS path
 * (UmsHelper to the collector).
 */
// UMS keeps the application of its first set-up in this JVM, so the UMS test runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {

    private val backend = BackendServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointTheAppAtTheBackend() {
        backend.pointTheAppAtIt(initApi = false)
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun aMainProcessCrashIsKeptAndReportedToUmsAtTheNextStart() {
        CrashHandler.onCrashHandleStart(0, "java.lang.IllegalStateException", "boom", "at Foo.bar")
        // Crash types other than Java and native are not recorded over it.
        CrashHandler.onCrashHandleStart(1, "anr", "late", "")

        val kept = CrashHandler.getLastCrash()!!
        assertEquals(listOf(app.packageName, "java", "java.lang.IllegalStateException\nboom", "at Foo.bar"),
            listOf(kept.processName, kept.crashType, kept.errorMessage, kept.errorStack))

        // The next start's UMS setup reports it once and clears it (to the collector host the UMS
        // remote config would have stored).
        app.getSharedPreferences("umsconfig", 0).edit().putString("ums.host", backend.baseUrl).commit()
        UmsAnalytics.init(app, null)
        assertNull(CrashHandler.getLastCrash())
        UmsHelper.trackPage("home", "main", mapOf("tab" to "study"))
        UmsGroundListener.getInstance().onBackground()

        val deadline = System.currentTimeMillis() + 60_000
        var events = emptyList<JSONObject>()
        while (events.none { it.getString("name") == "home" } && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            events = backend.received("umsEvents").flatMap { batch ->
                val array = JSONObject(batch as String).getJSONArray("events")
                (0 until array.length()).map { array.getJSONObject(it) }
            }
        }
        assertEquals("{\"tab\":\"study\"}", events.first { it.getString("name") == "home" }.getJSONObject("params").toString())
        val params = events.first { it.getString("name") == "CrashHappen" }.getJSONObject("params")
        assertEquals(listOf(kept.id, "java", app.packageName), listOf(params.getString("id"), params.getString("crashType"), params.getString("processName")))
    }

    @Test
    fun theNativeCrashHookWritesTheProcessAndDeviceInfoBesideTheDumps() {
        SproutCrashManager.onPreCrashHappen()

        val attachment = File(app.getDir("crashpad", Context.MODE_PRIVATE), "attachment.txt")
        val tags = JSONObject(attachment.readText()).getJSONObject("tags")
        assertEquals(app.packageName, tags.getString("process"))
        assertEquals(Config.getChannel(app), tags.getString("channel"))
    }
}
