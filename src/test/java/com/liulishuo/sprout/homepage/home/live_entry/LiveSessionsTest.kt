package com.liulishuo.sprout.homepage.home.live_entry

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.homepage.home.live_entry.LiveEntryApi.Session
import com.liulishuo.sprout.homepage.home.live_entry.LiveEntryApi.Sessions
import com.liulishuo.sprout.live.LiveActivity
import com.liulishuo.sprout.live.model.Room
import com.liulishuo.sprout.setuppage.AboutActivity
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.appPreferences
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The live-class entry list against the backend stand-in: it lists the user's sessions, a tap on
 * an open session (or on the reminder of one that opens) enters its room in LiveActivity; ended
 * sessions sink to the end, status changes are reported.
 *
 * Nothing in the app hosts HomeLiveEntryFragment yet, so these tests host it in a screen of the
 * app the way a tab would.
 */
@RunWith(RobolectricTestRunner::class)
class LiveSessionsTest {

    private val backend = BackendServer()
    private lateinit var base: String
    private var host: ActivityController<AboutActivity>? = null

    @Before
    fun pointTheAppAtTheBackend() {
        base = backend.start()
        val app = RuntimeEnvironment.getApplication()
        app.appPreferences().edit().putString("APP_ENVIRONMENT", base).commit()
        Config.setEnvironment(app.appPreferences().getString("APP_ENVIRONMENT", "")!!)
        Api.init(app)
        UserManager.setToken(signIn("13800000002"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopBackend() {
        // Destroying the screen stops the list's timers, which would otherwise outlive the test.
        host?.pause()?.stop()?.destroy()
        backend.stop()
        Config.setEnvironment("")
    }

    private fun signIn(mobile: String): String {
        val http = OkHttpClient()
        fun post(path: String, body: JSONObject): JSONObject {
            val request = Request.Builder().url(base + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
            return http.newCall(request).execute().use { JSONObject(it.body()!!.string()) }
        }
        val challenge = post("/api/v2/initiate_auth", JSONObject()
            .put("authFlow", "SMS_CODE").put("smsCodeParams", JSONObject().put("mobile", mobile)))
        val result = post("/api/v2/respond_to_auth_challenge", JSONObject()
            .put("challengeType", "SMS_CODE").put("session", challenge.getString("session"))
            .put("smsResp", JSONObject().put("code", backend.lastCodeFor(mobile))))
        return result.getJSONObject("authenticationResult").getString("accessToken")
    }

    /** Runs the main looper until [done] holds (the app's requests run on the io scheduler). */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private class Entry(val host: ActivityController<AboutActivity>, val list: RecyclerView) {
        val adapter get() = list.adapter as SessionAdapter

        fun row(sessionId: String): View {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 10000)
            return list.findViewHolderForAdapterPosition(adapter.data.indexOfFirst { it.sessionId == sessionId })!!.itemView
        }
    }

    /** Shows the entry list in a screen and waits for its sessions. */
    private fun showEntry(): Entry {
        val host = Robolectric.buildActivity(AboutActivity::class.java).setup().also { this.host = it }
        val fragment = HomeLiveEntryFragment()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idleUntil("the sessions") { fragment.view?.findViewById<RecyclerView>(R.id.sessions_view)?.adapter?.itemCount ?: 0 > 0 }
        return Entry(host, fragment.requireView().findViewById(R.id.sessions_view))
    }

    /** The room the list's screen started LiveActivity with, after the room request came back. */
    private fun startedRoom(entry: Entry): Room {
        var intent: Intent? = null
        idleUntil("the live screen") { shadowOf(entry.host.get()).nextStartedActivity?.also { intent = it } != null }
        assertEquals(LiveActivity::class.java.name, intent!!.component!!.className)
        return intent!!.getSerializableExtra("room") as Room
    }

    @Test
    fun theListShowsTheBackendsSessionsAndAnOpenOneEntersItsRoom() {
        val entry = showEntry()

        assertEquals(listOf("live-open", "live-soon", "live-1"), entry.adapter.data.map { it.sessionId })
        val open = entry.row("live-open")
        assertEquals("Colours", open.findViewById<TextView>(R.id.session_desc_view).text.toString())
        assertEquals(View.VISIBLE, open.findViewById<View>(R.id.enter_view).visibility)
        assertEquals(View.VISIBLE, entry.row("live-soon").findViewById<View>(R.id.opening_view).visibility)
        assertEquals(View.VISIBLE, entry.row("live-1").findViewById<View>(R.id.end_view).visibility)

        // A session not yet open and one that is over only say so.
        entry.row("live-soon").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("未开课", ShadowToast.getTextOfLatestToast())
        entry.row("live-1").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("课程已结束", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(entry.host.get()).nextStartedActivity)

        entry.row("live-open").performClick()
        val room = startedRoom(entry)
        assertEquals("live-open", room.sessionId)
        assertEquals("room-live-open", room.roomId)
        assertEquals("Colours", room.desc)
        assertEquals("Level 1 Unit 2", room.subDesc)
        assertEquals("Ms Lee", room.teacher.nick)
        assertNotNull(room.appSignBytes)
    }

    @Test
    fun aSessionThatOpensIsRemindedAndTheReminderEntersItsRoom() {
        // The "soon" session opens a minute after the schedule's start: moved to ten seconds.
        backend.liveEpochSec -= 50
        val entry = showEntry()
        val soon = entry.adapter.data.first { it.sessionId == "live-soon" }
        assertFalse(soon.isReady())
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        // It opens 15 minutes before its start; the list is fetched again when the screen returns.
        idleUntil("the session to open") { soon.isReady() }
        entry.host.pause().resume()
        idleUntil("the reminder") { ShadowDialog.getLatestDialog() is ClassReadyRemindDialog }
        val reminder = ShadowDialog.getLatestDialog() as ClassReadyRemindDialog
        assertEquals("Animals", reminder.findViewById<TextView>(R.id.session_desc_view)!!.text.toString())

        reminder.findViewById<View>(R.id.enter_view)!!.performClick()
        assertFalse(reminder.isShowing)
        val room = startedRoom(entry)
        assertEquals("room-live-soon", room.roomId)
        assertEquals("Mr Brown", room.teacher.nick)
    }

    private val inAnHour = (System.currentTimeMillis() / 1000 + 3600).toString()

    private fun session(id: String, start: String, status: Int) =
        Session(id, start, start, status, "Level 1", 1, "Unit")

    @Test
    fun endedSessionsGoLastInStartOrder() {
        val adapter = SessionAdapter(RuntimeEnvironment.getApplication())
        adapter.addAll(listOf(session("late", "200", 3), session("open", inAnHour, 1), session("early", "100", 3)))

        adapter.sortSessions()

        assertEquals(listOf("open", "early", "late"), adapter.data.map { it.sessionId })
    }

    @Test
    fun monitorReportsReadyAndEndedOnlyOnChange() {
        val events = mutableListOf<String>()
        val monitor = SessionStatusMonitor()
        monitor.setListener(object : SessionStatusMonitor.StatusChangeListener {
            override fun onSessionReady(sessionId: String) {
                events.add("ready $sessionId")
            }

            override fun onSessionEnded(sessionId: String) {
                events.add("ended $sessionId")
            }
        })
        val waiting = session("a", inAnHour, 1)
        val other = session("b", inAnHour, 1)
        monitor.startMonitoring(Sessions(listOf(waiting, other)))

        // Status 2 is ready at any time, 3 is ended; the first snapshot itself reports nothing.
        monitor.startMonitoring(Sessions(listOf(session("a", inAnHour, 2), session("b", inAnHour, 3))))
        monitor.startMonitoring(Sessions(listOf(session("a", inAnHour, 2), session("b", inAnHour, 3))))
        shadowOf(Looper.getMainLooper()).idle()
        monitor.release()

        assertEquals(listOf("ready a", "ended b"), events)
    }
}
