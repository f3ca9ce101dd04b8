/*
 * Polls a set of sessions every 10 seconds and reports changes on the main thread. It reports when
 * a session moves from waiting to ready, or to ended from any other status. startMonitoring stores
 * the sessions and compares them at once, but starts the timer only when none is running. The
 * timer then re-compares whatever sessions are stored at that moment. Each comparison classifies
 * every row, fires callbacks only for ids in the previous snapshot, then replaces the snapshot.
 * rebuildStatuses resets the snapshot to the current state without firing callbacks.
 */
package com.liulishuo.sprout.homepage.home.live_entry

import android.os.Handler
import android.os.Looper
import com.liulishuo.sprout.homepage.home.live_entry.LiveEntryApi.Sessions
import java.util.Timer
import java.util.TimerTask

class SessionStatusMonitor {

    enum class SessionStatus {
        Waiting,
        Readying,
        Ended
    }

    interface StatusChangeListener {
        fun onSessionReady(sessionId: String)
        fun onSessionEnded(sessionId: String)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var timer: Timer? = null
    /**
     * Last known status per session id. Ids that first appear during a comparison get no callback,
     * because they have no previous entry.
     */
    private var statuses: Map<String, SessionStatus> = mutableMapOf()

    private var listener: StatusChangeListener? = null

    var sessions: Sessions? = null
        private set

    fun setListener(listener: StatusChangeListener?) {
        this.listener = listener
    }

    fun startMonitoring(sessions: Sessions) {
        if (timer == null) {
            timer = Timer().also {
                it.scheduleAtFixedRate(
                    object : TimerTask() {
                        override fun run() {
                            // Runs on the timer's thread and reads the latest stored sessions, so
                            // a later startMonitoring call changes what is polled without creating
                            // a new timer.
                            this@SessionStatusMonitor.sessions?.let {
                                compareStatuses(it)
                            }
                        }
                    },
                    10 * 1000L,
                    10 * 1000L
                )
            }
        }
        this.sessions = sessions
        compareStatuses(sessions)
    }

    /**
     * The stored sessions and snapshot are kept. A later startMonitoring creates a fresh timer.
     */
    fun release() {
        timer?.cancel()
        timer = null
    }

    /**
     * Shares the instance lock with compareStatuses, so a snapshot reset can't interleave with a
     * timer comparison.
     */
    @Synchronized
    fun rebuildStatuses() {
        statuses = mutableMapOf<String, SessionStatus>().also { map ->
            sessions?.rows?.forEach {
                map[it.sessionId] = when {
                    it.isEnded() -> SessionStatus.Ended
                    it.isReady() -> SessionStatus.Readying
                    else -> SessionStatus.Waiting
                }
            }
        }
    }

    @Synchronized
    private fun compareStatuses(sessions: Sessions) {
        val statuses = mutableMapOf<String, SessionStatus>()
        sessions.rows.forEach {
            statuses[it.sessionId] = when {
                // Ended is checked first, so a session that is both ended and ready counts as
                // ended.
                it.isEnded() -> SessionStatus.Ended
                it.isReady() -> SessionStatus.Readying
                else -> SessionStatus.Waiting
            }
        }
        statuses.entries.forEach { entry ->
            val prevStatus = this@SessionStatusMonitor.statuses[entry.key]
            if (prevStatus != null) {
                // For example, Waiting or Readying to Ended posts onSessionEnded, and Waiting to
                // Readying posts onSessionReady. Ended to anything, or Readying back to Waiting,
                // posts nothing.
                if (entry.value == SessionStatus.Ended && prevStatus != SessionStatus.Ended) {
                    // Posted to the main looper so the listener runs on the UI thread. The
                    // listener is read when the post runs, not when it is queued.
                    handler.post {
                        listener?.onSessionEnded(entry.key)
                    }
                } else if (entry.value == SessionStatus.Readying && prevStatus == SessionStatus.Waiting) {
                    handler.post {
                        listener?.onSessionReady(entry.key)
                    }
                }
            }
        }
        this@SessionStatusMonitor.statuses = statuses
    }

}
