package com.liulishuo.sprout.homepage.home.live_entry

import android.os.Looper
import com.liulishuo.sprout.homepage.home.live_entry.LiveEntryApi.Session
import com.liulishuo.sprout.homepage.home.live_entry.LiveEntryApi.Sessions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home page's live-class list: ended sessions sink to the end, status changes are reported. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionsTest {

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
