/*
 * Runs the live classroom screen for one Room. launch checks the record-audio permission before
 * starting it, and initView fills the header, wires the back button, drawing panel and feedback
 * form, then builds a LiveRoomManager, starts a countdown task that ticks every second and starts
 * the network monitor. The manager's LiveListener callbacks drive the UI: the loading indicator,
 * reconnecting and retry dialogs, toolbox visibility, inline or floating stream layout and the
 * end-of-class feedback view. Network changes are handled in that listener's init block, so each
 * manager built by retry replaces the network listener. onDestroy cancels the timer, clears
 * pending disconnects and releases the manager and monitor.
 */
package com.liulishuo.sprout.live

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.jsonparse.StrictKeeppable
import com.liulishuo.sprout.live.event.ClassOverEvent
import com.liulishuo.sprout.live.event.EventPublisher
import com.liulishuo.sprout.live.model.Room
import com.liulishuo.sprout.live.view.BackRemindDialog
import com.liulishuo.sprout.live.view.DisconnectedDialog
import com.liulishuo.sprout.live.view.DrawMode
import com.liulishuo.sprout.live.view.DrawPanelView
import com.liulishuo.sprout.live.view.EarseMode
import com.liulishuo.sprout.live.view.FeedbackContainerView
import com.liulishuo.sprout.live.view.MobileRemindDialog
import com.liulishuo.sprout.live.view.Mode
import com.liulishuo.sprout.live.view.ReconnectingDialog
import com.liulishuo.sprout.live.view.RetryDialog
import com.liulishuo.sprout.live.view.StreamView
import com.liulishuo.sprout.live.view.StudentStreamView
import com.liulishuo.sprout.live.view.TeacherStreamView
import com.liulishuo.sprout.live.view.WhiteboardContainerView
import com.liulishuo.sprout.api.toApiErrorData
import retrofit2.HttpException
import com.liulishuo.sprout.utils.DexterPermissionHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.util.Timer
import java.util.TimerTask
import kotlin.math.ceil
import retrofit2.http.Body
import retrofit2.http.POST

class LiveActivity : BaseActivity() {

    companion object {
        const val TAG = "LiveActivity"

        /**
         * Lives in the companion, so it is shared by every LiveActivity in the process. Once the
         * user picks ignore on the mobile-data reminder, later Mobile events and later classes
         * skip the reminder until the process ends.
         */
        private var mobileReminderIgnored = false

        /**
         * Starts the activity at once if record-audio permission is held. Otherwise it requests
         * the permission, starts only on grant and shows a permission-denied toast on denial. The
         * Room travels as the "room" Serializable extra that initView casts back.
         */
        fun launch(activity: Activity, room: Room) {
            SproutLog.d(TAG, "launch Room = $room")
            val start = Runnable {
                val intent = Intent(activity, LiveActivity::class.java)
                intent.putExtra("room", room)
                activity.startActivity(intent)
            }
            if (DexterPermissionHelper.hasRecordAudioPermission(activity)) {
                start.run()
            } else {
                DexterPermissionHelper.requestRecordAudioPermission(activity, object: DexterPermissionHelper.PermissionsCheckListener {
                    override fun onGranted(requestCode: Int) {
                        start.run()
                    }

                    override fun onDenied(requestCode: Int) {
                        ToastUtil.showPermissionDeniedToast(activity, "课堂录音权限")
                    }
                })
            }
        }
    }

    interface LiveFeedbackApi {
        /**
         * textFeedback defaults to null, and the commit callback in initView passes it only when
         * the typed text is non-empty.
         */
        data class FeedbackModel(val sessionId: String, val foreignTeacherScore: Int, val courseContentScore: Int, val classroomEnvironmentScore: Int,
                                 val textFeedback: String? = null) : StrictKeeppable

        @POST("/api/livex/appointment/course/rating")
        fun postFeedback(@Body body: FeedbackModel): Single<Any>
    }

    /**
     * Shows loading, posts the rating on the io scheduler and handles the result on the ui
     * scheduler. Both outcomes clear loading and set the feedback view's status, so the form can
     * show success or failure.
     */
    private fun submitFeedback(feedbackModel: LiveFeedbackApi.FeedbackModel) {
        setLoading(true)
        Api.createServiceForUrl(LiveFeedbackApi::class.java)
                .postFeedback(feedbackModel)
                .subscribeOn(AppSchedulerProvider().io())
                .observeOn(AppSchedulerProvider().ui())
                .subscribe(object : SingleObserver<Any> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onSuccess(t: Any) {
                        setLoading(false)
                        findViewById<FeedbackContainerView>(R.id.live_end_feedback_view)
                                .setStatus(FeedbackContainerView.Status.Success)
                    }

                    override fun onError(e: Throwable) {
                        setLoading(false)
                        findViewById<FeedbackContainerView>(R.id.live_end_feedback_view)
                                .setStatus(FeedbackContainerView.Status.Failed)
                        // Only an HttpException yields server error data. Any other failure, such
                        // as a connection error, leaves it null and gets the generic check-network
                        // message.
                        val serverError = (e as? HttpException)?.toApiErrorData()
                        if (serverError == null) {
                            ToastUtil.showShort(context, context.getString(R.string.feedback_fail_check_net))
                        } else {
                            // Falls back from the server's message to the exception's message,
                            // then to an empty string, so the toast never gets null.
                            ToastUtil.showShort(context, serverError.errorMessage ?: e.message ?: "")
                        }
                    }
                })
    }

    /**
     * Set to null when mobile data releases the manager, and replaced by retry. Every use goes
     * through ?. for that reason.
     */
    private var liveRoomManager: LiveRoomManager? = null

    private var soundEffectPlayer: SoundEffectPlayer? = null

    /**
     * Built with this activity at field initialisation. Its listener is set inside each
     * LiveListener's init block, which runs before start() is called at the end of initView.
     */
    private var networkMonitor: NetworkMonitor = NetworkMonitor(this)

    /**
     * A single named Timer thread drives the countdown task. It is cancelled in onDestroy.
     */
    private val countDownTimer = Timer("updateCountDown")

    /**
     * Null means no reconnecting dialog is tracked. onLoggedIn shows a new one only while this is
     * null, so every dismissal also clears the field.
     */
    private var reconnectingDialog: ReconnectingDialog? = null

    /**
     * Runs on the main looper and holds only the delayed disconnect posted on a None network
     * event. It is cleared when the network returns and in onDestroy.
     */
    private val disconnectHandler = Handler(Looper.getMainLooper())

    override fun getLayoutId(): Int {
        return R.layout.activity_live
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // The immersive-sticky full-screen flags are reapplied each time the window regains
            // focus, because they can be lost while focus is elsewhere, for example under a
            // dialog.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    override fun initView() {
        super.initView()
        // Precondition: the activity was started through launch, which puts a Room under "room".
        // Without that extra the cast throws.
        val room: Room = intent.getSerializableExtra("room") as Room
        trackPageWithMap("livex", "classRoom", mapOf("roomId" to room.roomId, "lessonName" to room.subDesc, "teacherId" to room.teacher.login))
        findViewById<TextView>(R.id.text_desc).text = room.desc
        findViewById<TextView>(R.id.text_sub_desc).text = room.subDesc
        findViewById<TeacherStreamView>(R.id.inline_teacher_view).setNick(room.teacher.nick)
        findViewById<TeacherStreamView>(R.id.float_teacher_view).setNick(room.teacher.nick)
        findViewById<StudentStreamView>(R.id.inline_student_view).setNick(room.student.nick)
        findViewById<StudentStreamView>(R.id.float_student_view).setNick(room.student.nick)
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            trackEvent("click_quit")
            // Confirmation is asked only when isClassStarted() is true. With no manager (released
            // on mobile data, for example), back finishes at once.
            if (liveRoomManager?.isClassStarted() == true) {
                BackRemindDialog(this@LiveActivity,
                        { dialog: BackRemindDialog ->
                            trackEvent("confirm_quit")
                            soundEffectPlayer?.playClickSound()
                            dialog.dismiss()
                            finish()
                        },
                        { dialog: BackRemindDialog ->
                            trackEvent("cancel_quit")
                            soundEffectPlayer?.playClickSound()
                            dialog.dismiss()
                        }
                ).show()
            } else {
                finish()
            }
        }
        // Every panel tap plays a click sound. Mode changes reach the manager only while one
        // exists; with the manager released they are only logged.
        findViewById<DrawPanelView>(R.id.draw_panel_view).setOnChangeListener(object: DrawPanelView.DrawPanelListener {
            override fun onDrawPanelClick() {
                soundEffectPlayer?.playClickSound()
            }

            override fun onModeChanged(mode: Mode) {
                when(mode) {
                    is DrawMode -> {
                        liveRoomManager?.run {
                            enablePenMode()

                            // If the mode's color string is one Color.parseColor rejects, the
                            // failure is logged. Pen mode is still enabled and the event tracked,
                            // leaving the brush color unchanged.
                            runCatching {
                                Color.parseColor(mode.color)
                            }.onSuccess {
                                setBrushColor(it)
                            }.onFailure {
                                SproutLog.e(TAG, "onChange invalid color = ${mode.color}")
                            }

                            trackEventWithMap("use_pen", mapOf("color" to mode.color))
                        }
                        SproutLog.d(TAG, "drawPanelView change to drawMode color = ${mode.color}")
                    }
                    is EarseMode -> {
                        trackEvent("use_eraser")
                        liveRoomManager?.enableEraserMode()
                        SproutLog.d(TAG, "drawPanelView change to earseMode")
                    }
                }
            }
        })
        // An empty or null comment sends a model without text, so textFeedback stays null rather
        // than an empty string.
        findViewById<FeedbackContainerView>(R.id.live_end_feedback_view).setCommitClickCallback { foreignTeacherScore, courseContentScore, classroomEnvironmentScore, feedbackContent ->
            if (TextUtils.isEmpty(feedbackContent)) {
                submitFeedback(LiveFeedbackApi.FeedbackModel(
                        room.sessionId, foreignTeacherScore, courseContentScore, classroomEnvironmentScore
                ))
            } else {
                submitFeedback(LiveFeedbackApi.FeedbackModel(
                        room.sessionId, foreignTeacherScore, courseContentScore, classroomEnvironmentScore, feedbackContent
                ))
            }
        }
        // Order matters: the sound player exists before any manager callback can play a sound.
        // Creating the manager also installs the network listener, which must happen before
        // networkMonitor.start() below.
        soundEffectPlayer = SoundEffectPlayer(this)
        liveRoomManager = initLiveRoomManager(room)
        scheduleCountDownTimer(room)
        networkMonitor.start()
    }

    override fun onPause() {
        super.onPause()
        // The lifecycle is forwarded only while a manager exists; after a mobile-data release
        // these are no-ops.
        liveRoomManager?.onPause()
    }

    override fun onResume() {
        super.onResume()
        liveRoomManager?.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops the countdown task. Clearing the handler drops a pending
        // disconnect so no DisconnectedDialog is built for a destroyed activity.
        countDownTimer.cancel()
        disconnectHandler.removeCallbacksAndMessages(null)
        liveRoomManager?.release()
        networkMonitor.release()
    }

    /**
     * The default hooks animate and show view_loading. retry passes hooks that show and hide a
     * ReconnectingDialog instead. showLoading runs before init, and hideLoading runs from onError
     * or onConnected.
     */
    private fun initLiveRoomManager(
            room: Room,
            showLoading: () -> Unit = {
                (findViewById<ImageView>(R.id.view_loading).drawable as AnimationDrawable).start()
                findViewById<ImageView>(R.id.view_loading).visibility = View.VISIBLE
                      },
            hideLoading: () -> Unit = {
                (findViewById<ImageView>(R.id.view_loading).drawable as AnimationDrawable).stop()
                findViewById<ImageView>(R.id.view_loading).visibility = View.GONE
            }
    ): LiveRoomManager {
        // The new manager is local to this call. The listener below captures it, so its callbacks
        // act on this manager even after the field points elsewhere.
        val liveRoomManager = LiveRoomManager(this, room, true)
        showLoading()
        liveRoomManager.setPublishStreamView(findViewById(R.id.inline_student_view))
        liveRoomManager.setPullStreamView(findViewById(R.id.inline_teacher_view))
        liveRoomManager.setWhiteboardContainer(findViewById(R.id.whiteboard_container))
        liveRoomManager.setListener(object : LiveListener {

            // An alias for the activity's disconnect handler, so a later listener can cancel a
            // delayed disconnect posted by an earlier one.
            private val handler = disconnectHandler

            init {
                // Each call replaces the monitor's listener. mobileRemindDialog is therefore
                // tracked per listener, and a retry starts with none.
                networkMonitor.setListener(object : NetworkMonitor.NetworkChangeListener{
                    private var mobileRemindDialog : MobileRemindDialog? = null
                    override fun onNetworkChanged(type: NetworkType) {
                        val isNoNetwork = type is None
                        if (!isNoNetwork) {
                            // Only the shared disconnect handler is cleared. That cancels a pending
                            // disconnect from an earlier None event, even one posted by a replaced
                            // listener, and nothing posted elsewhere.
                            handler.removeCallbacksAndMessages(null)
                        }

                        // On mobile data, unless the reminder was ignored, the manager is released
                        // and the field nulled, so the back button then finishes without asking. A
                        // reminder is built only if this listener has none showing. Confirm closes
                        // the screen. Ignore sets the shared flag and calls retry, which builds a
                        // new manager and listener.
                        if (mobileReminderIgnored == false && type is Mobile) {
                            this@LiveActivity.liveRoomManager?.release()
                            this@LiveActivity.liveRoomManager = null
                            if (mobileRemindDialog == null) {
                                trackEvent("show_mobile_reminder")
                                reconnectingDialog?.dismiss()
                                reconnectingDialog = null
                                mobileRemindDialog = MobileRemindDialog(this@LiveActivity,
                                        {
                                            trackEvent("confirm_mobile_reminder")
                                            finish()
                                        },
                                        { dialog ->
                                            trackEvent("ignore_mobile_reminder")
                                            mobileReminderIgnored = true
                                            retry(room)
                                            mobileRemindDialog = null
                                            dialog.dismiss()
                                        }
                                )
                                mobileRemindDialog?.show()
                            }
                        } else if (isNoNetwork) {
                            // The disconnect waits 10 * 1000 ms, that is 10 seconds. Any non-None
                            // event within that time clears it at the top of this method.
                            // Otherwise it releases the manager this listener was created with and
                            // shows a dialog whose only action finishes the activity.
                            handler.postDelayed({
                                liveRoomManager.release()
                                reconnectingDialog?.dismiss()
                                soundEffectPlayer?.playNetworkErrorSound()
                                trackEvent("show_network_quit")
                                DisconnectedDialog(this@LiveActivity,
                                        { finish() }
                                ).show()
                            }, 10 * 1000)
                        }
                    }
                })
            }

            // A connection error hides whichever loading hook this manager was built with and
            // offers a retry, which rebuilds the manager.
            override fun onError(error: Throwable) {
                hideLoading()
                soundEffectPlayer?.playNetworkErrorSound()
                RetryDialog(this@LiveActivity,
                        { dialog: RetryDialog ->
                            retry(room)
                            dialog.dismiss()
                        }
                ).show()
            }

            override fun onConnected() {
                hideLoading()
            }

            // Shows the reconnecting dialog only if none is tracked. onStarted and onAudioMuted
            // dismiss it.
            override fun onLoggedIn() {
                if (reconnectingDialog == null) {
                    trackEvent("show_network_connecting")
                    reconnectingDialog = ReconnectingDialog(this@LiveActivity)
                    reconnectingDialog?.show()
                }
            }

            override fun onStarted() {
                reconnectingDialog?.dismiss()
                reconnectingDialog = null
            }

            // Any audio-mute change ends the reconnecting state. Only muted == true plays the
            // error sound and offers a retry. Its tracking event fires when the retry button is
            // tapped, not when the dialog appears.
            override fun onAudioMuted(muted: Boolean) {
                reconnectingDialog?.dismiss()
                reconnectingDialog = null
                if (muted) {
                    soundEffectPlayer?.playNetworkErrorSound2()
                    RetryDialog(this@LiveActivity,
                            { dialog: RetryDialog ->
                                trackEvent("show_network_retry")
                                retry(room)
                                dialog.dismiss()
                            }
                    ).show()
                }
            }

            // Drawing is enabled exactly when video is muted, and the toolbox is shown with it.
            // Unmuting disables drawing and hides the panel.
            override fun onVideoMuted(muted: Boolean) {
                liveRoomManager.setCanDraw(muted)
                if (muted) {
                    trackEvent("show_tool_box")
                    findViewById<DrawPanelView>(R.id.draw_panel_view).show()
                } else {
                    trackEvent("hide_tool_box")
                    findViewById<DrawPanelView>(R.id.draw_panel_view).hide()
                }
            }

            // Inline mode shows the inline view, hides the floating one and points the stream back
            // at the inline view. Floating mode disables the inline view and points the stream at
            // a positioned floating view. userType All applies both roles.
            override fun onModeChanged(videoMode: VideoMode) {
                if (videoMode is InlineVideoMode) {
                    val showInlineTeacher = {
                        findViewById<TeacherStreamView>(R.id.inline_teacher_view).show()
                        findViewById<TeacherStreamView>(R.id.float_teacher_view).visibility = View.GONE
                        liveRoomManager.setPullStreamView(findViewById(R.id.inline_teacher_view))
                    }
                    val showInlineStudent = {
                        findViewById<StudentStreamView>(R.id.inline_student_view).show()
                        findViewById<StudentStreamView>(R.id.float_student_view).visibility = View.GONE
                        liveRoomManager.setPublishStreamView(findViewById(R.id.inline_student_view))
                    }
                    when (videoMode.userType) {
                        UserType.Teacher -> {
                            showInlineTeacher()
                        }
                        UserType.Student -> {
                            showInlineStudent()
                        }
                        UserType.All -> {
                            showInlineTeacher()
                            showInlineStudent()
                        }
                    }
                } else if (videoMode is FloatVideoMode) {
                    // Mode coordinates are in a space 1600 units wide, scaled to the whiteboard
                    // container's width. Example: a container 800 px wide gives ratio 0.5. A mode
                    // of width 320, height 240, left 100 and top 40 gives a 160x120 view with
                    // aspect ratio 1.333, translationX 50 and translationY 20 plus the container
                    // content view's top.
                    val resizeAndLayout = {streamView: StreamView ->
                        val whiteboardContainer = findViewById<WhiteboardContainerView>(R.id.whiteboard_container)
                        val ratio =  whiteboardContainer.width / 1600f
                        SproutLog.d(TAG, "floatVideoMode ratio = $ratio")
                        streamView.setAspectRatio(videoMode.width.toFloat() / videoMode.height)
                        SproutLog.d(TAG, "setAspectRatio = ${videoMode.width.toFloat() / videoMode.height}")
                        streamView.visibility = View.VISIBLE
                        val layoutParams = streamView.layoutParams
                        layoutParams.width = (videoMode.width * ratio).toInt()
                        layoutParams.height = (videoMode.height * ratio).toInt()
                        streamView.translationX = videoMode.left * ratio
                        streamView.translationY = videoMode.top * ratio + whiteboardContainer.contentView.top
                    }
                     // The floating teacher view is laid out before the pull stream is redirected
                     // to it, so the stream lands on a sized, visible view.
                     val showFloatTeacher = {
                        findViewById<TeacherStreamView>(R.id.inline_teacher_view).disable()
                        val floatTeacherView = findViewById<TeacherStreamView>(R.id.float_teacher_view)
                        resizeAndLayout(floatTeacherView)
                        liveRoomManager.setPullStreamView(floatTeacherView)
                    }
                    // The same steps as the teacher's, applied to the student's views and the
                    // publish stream.
                    val showFloatStudent = {
                        findViewById<StudentStreamView>(R.id.inline_student_view).disable()
                        val floatStudentView = findViewById<StudentStreamView>(R.id.float_student_view)
                        resizeAndLayout(floatStudentView)
                        liveRoomManager.setPublishStreamView(floatStudentView)
                    }
                    when (videoMode.userType) {
                        UserType.Teacher -> {
                            showFloatTeacher()
                        }
                        UserType.Student -> {
                            showFloatStudent()
                        }
                        UserType.All -> {
                            showFloatTeacher()
                            showFloatStudent()
                        }
                    }
                }
            }

            // Publishes ClassOverEvent with the session id, then shows the feedback form reset to
            // Normal status, so a new rating can be committed through submitFeedback.
            override fun onStopped() {
                trackEvent("show_class_over")
                EventPublisher.publish(ClassOverEvent(room.sessionId))
                val feedbackContainerView = findViewById<FeedbackContainerView>(R.id.live_end_feedback_view)
                feedbackContainerView.visibility = View.VISIBLE
                findViewById<FeedbackContainerView>(R.id.live_end_feedback_view)
                        .setStatus(FeedbackContainerView.Status.Normal)
                soundEffectPlayer?.playParentPraiseSound()
            }
        })
        // init is called only after the stream views, whiteboard container and listener are
        // attached.
        liveRoomManager.init()
        return liveRoomManager
    }

    /**
     * Releases the current manager, if any, before building another. Its loading hooks create and
     * clear reconnectingDialog, so onStarted or onAudioMuted can dismiss the same dialog.
     */
    private fun retry(room: Room) {
        liveRoomManager?.release()
        this@LiveActivity.liveRoomManager = initLiveRoomManager(room,
                {
                    reconnectingDialog = ReconnectingDialog(this@LiveActivity)
                    reconnectingDialog?.show()
                },
                {
                    reconnectingDialog?.dismiss()
                    reconnectingDialog = null
                }
        )
    }

    private fun scheduleCountDownTimer(room: Room) {
        // Runs at once and then every 1000 ms on the Timer's own thread, so all view work is
        // posted with runOnUiThread. Each flag lets its tracking event fire once per task, while
        // the views are refreshed on every tick.
        countDownTimer.scheduleAtFixedRate(object : TimerTask() {
            private var countDownShown = false
            private var startTimeoutShown = false
            override fun run() {
                runOnUiThread {
                    // Seconds until start are divided by 60.0 and rounded up. For example, 150 s
                    // left gives 2.5, shown as 3 minutes; 1 s left gives 1. At or past the start
                    // time, -30 s gives ceil(-0.5) = 0, which falls to the coming-soon branch.
                    val minute = ceil(((room.startAtSec - System.currentTimeMillis() / 1000) / 60.0)).toInt()
                    if (minute > 0) {
                        if (!countDownShown) {
                            trackEvent("show_count_down")
                            countDownShown = true
                        }
                        (findViewById<TextView>(R.id.coming_soon_view).parent as View).visibility = View.GONE
                        (findViewById<TextView>(R.id.count_down_text).parent as View).visibility =
                                View.VISIBLE
                        findViewById<TextView>(R.id.count_down_text).text = "${minute}分钟"
                    } else {
                        if (!startTimeoutShown) {
                            trackEvent("show_start_timeout")
                            startTimeoutShown = true
                        }
                        (findViewById<TextView>(R.id.coming_soon_view).parent as View).visibility = View.VISIBLE
                        (findViewById<TextView>(R.id.count_down_text).parent as View).visibility =
                                View.GONE
                    }
                }
            }
        }, 0, 1000)
    }
}
