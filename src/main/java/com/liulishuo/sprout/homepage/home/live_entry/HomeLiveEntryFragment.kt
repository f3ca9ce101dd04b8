/*
 * Shows the home-page entry for live classes and keeps it current. Sessions are fetched on resume,
 * when CourseFragment.visibleLiveData emits false, on retry, and every five minutes after a
 * non-empty result, and each success feeds a SessionStatusMonitor. The monitor's ready and ended
 * callbacks pop reminder dialogs, tracked per session id, and re-render the list. Whether
 * frameLayout holds a child marks whether the content layout is inflated. Entering a ready session
 * first fetches its room and re-checks status before openLiveRoom starts LiveActivity. A
 * ClassOverEvent from EventPublisher marks a listed session ended.
 */
package com.liulishuo.sprout.homepage.home.live_entry

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.liulishuo.sprout.R
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.BaseFragment
import com.liulishuo.sprout.course.ui.CourseFragment
import com.liulishuo.sprout.homepage.home.live_entry.LiveEntryApi.Session
import com.liulishuo.sprout.homepage.home.live_entry.LiveEntryApi.SessionRoom
import com.liulishuo.sprout.homepage.home.live_entry.LiveEntryApi.Sessions
import com.liulishuo.sprout.live.LiveActivity
import com.liulishuo.sprout.live.event.ClassOverEvent
import com.liulishuo.sprout.live.event.Event
import com.liulishuo.sprout.live.event.EventPublisher
import com.liulishuo.sprout.live.model.Room
import com.liulishuo.sprout.live.model.Student
import com.liulishuo.sprout.live.model.Teacher
import com.liulishuo.sprout.setuppage.BaseRecyclerAdapter
import com.liulishuo.sprout.utils.ToastUtil
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.fragment_home_live_entry.*


class HomeLiveEntryFragment : BaseFragment(), EventPublisher.EventObserver {

    // Holds every fetch subscription, including the timer's. onDestroyView clears it so pending
    // results are not delivered to views that no longer exist.
    private val disposables: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration lasts from onCreate to onDestroy, which is longer than the view, so onEvent
        // can run while no content is inflated.
        EventPublisher.addObserver(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // 无意义的父布局，只为索引出首个子 View
        frameLayout = FrameLayout(inflater.context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Starts empty with wrap-content height, so the entry takes no space until a fetch with
        // rows inflates the content into it.
        return frameLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new monitor is built per view and released in onDestroyView. Both callbacks look the
        // id up in the monitor's own latest sessions, not the adapter. They show the matching
        // dialog and then re-render that whole list, even when the id is not found.
        statusMonitor = SessionStatusMonitor().apply {
            setListener(object : SessionStatusMonitor.StatusChangeListener {
                override fun onSessionReady(sessionId: String) {
                    this@apply.sessions?.rows?.firstOrNull { it.sessionId == sessionId }
                        ?.let { showClassReady(it) }
                    this@apply.sessions?.let { renderSessions(it) }
                }

                override fun onSessionEnded(sessionId: String) {
                    this@apply.sessions?.rows?.firstOrNull { it.sessionId == sessionId }
                        ?.let { showClassEnd(it) }
                    this@apply.sessions?.let { renderSessions(it) }
                }
            })
        }
        sessionAdapter = SessionAdapter(view.context).apply {
            addOnItemClickListener(itemClickListener)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observed with the fragment as owner. Only an emitted false reloads; true or null does
        // nothing, which is why the comparison is written as false == it.
        CourseFragment
            .visibleLiveData
            .observe(this, Observer<Boolean> {
                if (false == it) {
                    loadSessions()
                }
            })
    }

    override fun onPause() {
        super.onPause()
        stopRefreshTimer()
    }

    override fun onResume() {
        super.onResume()
        loadSessions()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing pending fetches keeps their callbacks, which touch the synthetic views, from
        // running after the view is gone.
        disposables.clear()
        statusMonitor?.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventPublisher.removeObserver(this)
    }

    // 首个 child 是否存在代表了加载状态
    private lateinit var frameLayout: FrameLayout

    // 首个 child 索引和赋值
    private fun ensureContentView(): View {
        // No child means nothing is inflated yet, either on first load or after an empty result
        // removed it. Each inflation rewires the retry button and the list's layout manager and
        // adapter.
        if (0 == frameLayout.childCount) {
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.fragment_home_live_entry, frameLayout, true)
            retry_btn.setOnClickListener {
                loadSessions()
            }
            sessions_view.layoutManager = LinearLayoutManager(view.context)
            sessions_view.adapter = sessionAdapter
            return view
        }
        return frameLayout.getChildAt(0)
    }

    // 加载直播入口
    private val api = Api
        .createServiceForUrl(LiveEntryApi::class.java)

    // Null until onViewCreated. ensureContentView attaches this same instance after each
    // inflation.
    private var sessionAdapter: SessionAdapter? = null

    // A ready row goes to enterSession, which re-fetches the room and checks the status again
    // before opening. Ended or not-yet-started rows only show a short toast.
    private val itemClickListener = object : BaseRecyclerAdapter.OnItemClickListener {
        override fun onItemClick(position: Int) {
            sessionAdapter?.getItem(position)?.let { session ->
                when {
                    session.isReady() -> enterSession(session)
                    session.isEnded() -> {
                        context?.let { ToastUtil.showShort(it, "课程已结束") }
                    }
                    else -> {
                        context?.let { ToastUtil.showShort(it, "未开课") }
                    }
                }
            }
        }
    }

    // Every success reaches the monitor, even with no rows. Empty rows remove the content so the
    // entry collapses; otherwise the content is ensured, rendered, and the five-minute timer
    // restarted. An error shows only error_view, whose retry button calls this again, and
    // schedules no refresh.
    private fun loadSessions() {
        api.fetchSessions()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<Sessions> {
                override fun onSuccess(sessions: Sessions) {
                    statusMonitor?.startMonitoring(sessions)
                    if (sessions.rows.isEmpty()) {
                        frameLayout.removeAllViews()
                    } else {
                        ensureContentView()
                        renderSessions(sessions)
                        scheduleRefresh()
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    ensureContentView()
                    error_view.visibility = View.VISIBLE
                    future_container_view.visibility = View.GONE
                    sessions_view.visibility = View.GONE
                }
            })
    }

    // Kept after cancel, so stopRefreshTimer keeps reporting true. A cancelled Timer cannot be
    // reused, which is why scheduleRefresh always builds a new one.
    private var refreshTimer: Timer? = null

    // 每 5 分钟重新拉取一次
    private fun scheduleRefresh() {
        kotlin.run {
            // Cancelling the previous timer first means repeated loads leave one timer running.
            refreshTimer?.cancel()
            refreshTimer = Timer("fetchTimer").apply {
                // Delay and period are both 1000 × 60 × 5 = 300000 ms, so the first refetch comes
                // five minutes after scheduling, not immediately.
                scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        // run executes on the Timer's own thread. Only the request starts here,
                        // and results are observed on the main thread before any view is touched.
                        api
                            .fetchSessions()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : SingleObserver<Sessions> {
                                // Unlike loadSessions, this renders before handing the result to
                                // the monitor and does not reschedule, since the timer keeps
                                // running.
                                override fun onSuccess(sessions: Sessions) {
                                    if (sessions.rows.isEmpty()) {
                                        frameLayout.removeAllViews()
                                    } else {
                                        ensureContentView()
                                        renderSessions(sessions)
                                    }
                                    statusMonitor?.startMonitoring(sessions)
                                }

                                override fun onSubscribe(d: Disposable) {
                                    disposables.add(d)
                                }

                                // A failed periodic fetch leaves the current list on screen
                                // without showing the error view.
                                override fun onError(e: Throwable) {
                                }
                            })
                    }
                }, 1000L * 60 * 5, 1000L * 60 * 5)
            }
        }
    }

    private fun stopRefreshTimer(): Boolean {
        refreshTimer?.let {
            it.cancel()
            return true
        }
        return false
    }

    private var statusMonitor: SessionStatusMonitor? = null

    // Open reminders keyed by session id. Each dialog's dismiss listener removes its own entry.
    private val readyDialogs = mutableMapOf<String, ClassReadyRemindDialog>()

    private val endDialogs = mutableMapOf<String, ClassEndRemindDialog>()

    private fun showClassReady(session: Session) {
        context?.let {
            ClassReadyRemindDialog(
                it,
                session.unitName,
                session.formatStartTime()
            ) {
                // Tapping enter starts the room fetch, then closes every tracked ended and ready
                // reminder and clears both maps. The final it is the clicked dialog passed to the
                // handler, not the context from the outer let.
                enterSession(session)
                for (entry in endDialogs.entries) {
                    entry.value.dismiss()
                }
                endDialogs.clear()
                for (entry in readyDialogs.entries) {
                    entry.value.dismiss()
                }
                readyDialogs.clear()
                it.dismiss()
            }.apply {
                setOnDismissListener {
                    readyDialogs.remove(session.sessionId)
                }
                show()
                readyDialogs[session.sessionId] = this
            }
        }
    }

    private fun showClassEnd(session: Session) {
        context?.let {
            ClassEndRemindDialog(it, session.unitName, session.formatStartTime()).apply {
                setOnDismissListener {
                    endDialogs.remove(session.sessionId)
                }
                show()
                // An ended reminder replaces any open ready reminder for the same session.
                readyDialogs.remove(session.sessionId)?.dismiss()
                endDialogs[session.sessionId] = this
            }
        }
    }

    private fun enterSession(session: Session) {
        api.fetchSessionRoom(session.sessionId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<SessionRoom> {
                override fun onSuccess(sessionRoom: SessionRoom) {
                    // When update reports true, the monitor's statuses, the row order and the list
                    // are rebuilt before the status decides what happens.
                    if (session.update(sessionRoom)) {
                        statusMonitor?.rebuildStatuses()
                        sessionAdapter?.sortSessions()
                        sessionAdapter?.notifyDataSetChanged()
                    }
                    when {
                        // activity may be null once the fragment is detached; openLiveRoom then
                        // returns without launching.
                        session.isReady() -> openLiveRoom(activity, session, sessionRoom)
                        session.isEnded() -> {
                            context?.let { ToastUtil.showShort(it, "课程已结束") }
                        }
                        else -> {
                            context?.let { ToastUtil.showShort(it, "未开课") }
                        }
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    context?.let { ToastUtil.showShort(it, "进入教室失败") }
                }
            })
    }

    // Only ClassOverEvent is handled. The session is found in the adapter's data, and the list is
    // rebuilt only when markEnd reports true. No adapter or an unknown id changes nothing.
    override fun onEvent(event: Event) {
        if (event is ClassOverEvent) {
            val session = sessionAdapter?.data?.firstOrNull { it.sessionId == event.sessionId }
            if (session?.markEnd() == true) {
                statusMonitor?.rebuildStatuses()
                sessionAdapter?.sortSessions()
                sessionAdapter?.notifyDataSetChanged()
            }
        }
    }

    private fun renderSessions(sessions: Sessions) {
        error_view.visibility = View.GONE
        // Example: two rows, or one row dated today, show the list. Exactly one row on another day
        // shows the future card instead.
        if (sessions.rows.size != 1 || sessions.rows.first().isToday()) {
            future_container_view.visibility = View.GONE
            sessions_view.visibility = View.VISIBLE
            sessionAdapter?.let {
                it.clear()
                it.addAll(sessions.rows)
                it.sortSessions()
                it.notifyDataSetChanged()
            }
        } else {
            future_container_view.visibility = View.VISIBLE
            sessions_view.visibility = View.GONE
            sessions.rows.first().let { first ->
                future_time_view.text = first.formatStartDate()
                // A unitIndex of 0 hides the description. Otherwise levelName "L1" with unitIndex
                // 3 shows "L1 Unit3", without the space openLiveRoom puts before the number.
                if (0 != first.unitIndex) {
                    future_desc_view.text = "${first.levelName} Unit${first.unitIndex}"
                    future_desc_view.visibility = View.VISIBLE
                } else {
                    future_desc_view.visibility = View.GONE
                }
            }
        }
    }
}


/**
 * Returns without effect when activity is null. Otherwise it builds a Room from the session's
 * labels, its start time converted to Long, and the fetched room's id, app credentials, and
 * teacher and student identities, then starts LiveActivity with it.
 */
fun openLiveRoom(activity: Activity?, session: LiveEntryApi.Session, sessionRoom: LiveEntryApi.SessionRoom) {
    activity ?: return
    LiveActivity.launch(
        activity,
        Room(
            sessionId = session.sessionId,
            desc = session.unitName,
            subDesc = session.levelName + " Unit " + session.unitIndex,
            startAtSec = session.startAtSec.toLong(),
            roomId = sessionRoom.roomId,
            appId = sessionRoom.appId,
            appSign = sessionRoom.appSign,
            teacher = Teacher(sessionRoom.teacher.login, sessionRoom.teacher.nick),
            student = Student(sessionRoom.student.login, sessionRoom.student.nick)
        )
    )
}
