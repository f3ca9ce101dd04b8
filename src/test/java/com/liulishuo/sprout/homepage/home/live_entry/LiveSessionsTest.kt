package com.liulishuo.sprout.homepage.home.live_entry

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.homepage.home.live_entry.LiveEntryApi.Session
import com.liulishuo.sprout.homepage.home.live_entry.LiveEntryApi.Sessions
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.live.LiveActivity
import com.liulishuo.sprout.live.model.Room
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.signIn
import com.liulishuo.sprout.utils.Config
import org.junit.After
import org.junit.AfterClass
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
 * The list is the first row of the main screen's course tab.
 */
@RunWith(RobolectricTestRunner::class)
class LiveSessionsTest {

    private var host: ActivityController<MainActivity>? = null

    @Before
    fun pointTheAppAtTheBackend() {
        backend.pointTheAppAtIt()
        backend.liveEpochSec = System.currentTimeMillis() / 1000
        UserManager.setToken(backend.signIn("13800000002"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun closeTheScreen() {
        // Destroying the screen stops the list's timers, which would otherwise outlive the test.
        host?.pause()?.stop()?.destroy()
        Config.setEnvironment("")
    }

    companion object {
        // One backend for the class: the course tab's services keep the URL they were built with.
        private val backend = BackendServer()

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend.stop()
        }
    }

    private class Entry(val host: ActivityController<MainActivity>, val list: RecyclerView) {
        val adapter get() = list.adapter as SessionAdapter

        fun row(sessionId: String): View {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 10000)
            return list.findViewHolderForAdapterPosition(adapter.data.indexOfFirst { it.sessionId == sessionId })!!.itemView
        }
    }

    private fun entryIn(fm: FragmentManager): HomeLiveEntryFragment? =
        fm.fragments.firstNotNullOfOrNull { it as? HomeLiveEntryFragment ?: entryIn(it.childFragmentManager) }

    /** Opens the main screen on the course tab and waits for the entry list's sessions. */
    private fun showEntry(): Entry {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("main_tab_route", "/course")
        val host = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { this.host = it }
        val list = { entryIn(host.get().supportFragmentManager)?.view?.findViewById<RecyclerView>(R.id.sessions_view) }
        idleUntil("the sessions") { list()?.adapter?.itemCount ?: 0 > 0 }
        return Entry(host, list()!!)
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
