/*
 * Runs the today-course screen: two course lists whose adapters and animation timing come from a
 * TodayCourseViewModel shared at activity scope, plus one-off tips, audio prompts and entry
 * animations. initView subscribes to the view model's LiveData, and each emission drives a view
 * change: a temporary fixed-size mode for a list, the finish-button pop and fade, or a delayed
 * tip. Tips with audio go through MainDialogManager's queue for the course tab, and each one calls
 * onDialogDismiss after a fixed delay. Handlers and animators are chained through cancelOnDestroy,
 * which registers their cancellation with addCancelAction. initData loads data and sets a flag so
 * the onResume that follows does not request it again.
 */
package com.liulishuo.sprout.homepage.home.today_course

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.liulishuo.lingoplayer.LingoAudioPlayer
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.R
import com.liulishuo.sprout.course.ui.CourseFragment
import com.liulishuo.sprout.game.GameActivity
import com.liulishuo.sprout.game.GameCourseCheck
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.homepage.BaseViewModelFragment
import com.liulishuo.sprout.homepage.home.history_course.HistoryCourseActivity
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.homepage.home.ui.HomeFragment
import com.liulishuo.sprout.prioritydialog.DialogType
import com.liulishuo.sprout.prioritydialog.MainDialogManager
import com.liulishuo.sprout.setuppage.NetworkAnalyzer
import com.liulishuo.sprout.setuppage.defaultAnalyzeConfig
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.view.PopupViewEx
import com.liulishuo.sprout.web.WebActivityHelper
import com.liulishuo.thanossdk.ThanosFragmentLifeCycle
import com.liulishuo.thanossdk.utils.FragmentUtil
import com.liulishuo.thanossdk.utils.TimeUtils
import kotlinx.android.synthetic.main.fragment_today_course.*

class TodayCourseFragment : BaseViewModelFragment<TodayCourseViewModel, ViewDataBinding>() {

    companion object {
        private const val TAG = "TodayCourseFragment"
    }

    // Created on first use in playAudio, reused for later prompts and released in onDestroy.
    private var audioPlayer: LingoAudioPlayer? = null

    // Last tip type handled, used to drop repeated emissions: a second TIP_PUNCH_IN in a row is
    // ignored. An emitted null equals the initial value, so it is also ignored.
    private var lastTipType: Int? = null

    // 首次进来先别刷新数据
    private var skipResumeRefresh = false

    // Registers removal of every pending callback and message on this handler with
    // addCancelAction. Because it uses also, it returns the same handler, so a post call can
    // follow in one chain.
    private fun <T : Handler> T.cancelOnDestroy() = also { addCancelAction { removeCallbacksAndMessages(null) } }

    // Registers cancel() of the animator with addCancelAction and returns the same animator, so
    // start() can be chained.
    private fun <T : ValueAnimator> T.cancelOnDestroy() = also { addCancelAction { cancel() } }

    // ObjectAnimator is a subclass of ValueAnimator, so Kotlin picks this more specific overload
    // for it; it does the same thing.
    private fun <T : ObjectAnimator> T.cancelOnDestroy() = also { addCancelAction { cancel() } }

    // Scoped to the host activity rather than the fragment, so other fragments of the same
    // activity get this same view model instance; the !! throws if there is no host activity yet.
    override fun createViewModel(): TodayCourseViewModel = hostActivity
            .let { ViewModelProviders.of(it!!).get(TodayCourseViewModel::class.java) }

    fun onFragmentVisibleChanged(isVisible: Boolean) {
    }

    override val layoutId = R.layout.fragment_today_course

    override fun initView() {
        tv_network_debug.text =
                Html.fromHtml("网络开小差了，请刷新重试!<font color='#FBC025'>去诊断</font>")
        // Tapping the network error text starts the network analyzer with its default
        // configuration.
        tv_network_debug.setOnClickListener {
            NetworkAnalyzer.startAnalyze(defaultAnalyzeConfig())
        }
        // The emitted value is a delay in milliseconds. For example, with 600 the list keeps
        // setHasFixedSize(true) for 600 ms, then the flag is cleared and a layout pass is
        // requested so the list can resize to its new contents. A null emission throws at the !!.
        viewModel.mainAnimDelayLive.observe(this, Observer {
            Log.i(TAG, "changeFixSizeMainLiveData $it")
            main_course_list.setHasFixedSize(true)
            main_course_list.postDelayed({
                main_course_list.setHasFixedSize(false)
                main_course_list.requestLayout()
            }, it!!)
        })

        // Same fixed-size window as the main list, with its own delay from the view model.
        viewModel.secondaryAnimDelayLive.observe(this, Observer {
            Log.i(TAG, "changeFixSizeSecLiveData $it")
            secondary_course_list.setHasFixedSize(true)
            secondary_course_list.postDelayed({
                secondary_course_list.setHasFixedSize(false)
                secondary_course_list.requestLayout()
            }, it!!)
        })

        // Each list emission swaps the learn-more button for the finish button. Its scale goes 0 →
        // 1.1 → 1 over 300 ms. A second animator waits 1800 ms and then fades it out over 250 ms,
        // so the button is gone about 2050 ms after the start.
        viewModel.listLive.observe(this, Observer {
            learn_more_btn.visibility = View.GONE
            learn_more_finish_btn.visibility = View.VISIBLE
            ValueAnimator.ofFloat(0f, 1.1f, 1f).apply {
                interpolator = LinearInterpolator()
                addUpdateListener {
                    with(it.animatedValue as Float) {
                        learn_more_finish_btn.scaleX = this
                        learn_more_finish_btn.scaleY = this
                    }
                }
                duration = 300
            }.cancelOnDestroy().start()
            ValueAnimator.ofFloat(1.0f, 0f).apply {
                interpolator = LinearInterpolator()
                addUpdateListener {
                    it.run { learn_more_finish_btn.alpha = animatedValue as Float }
                }
                duration = 250
                startDelay = 1800
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        // The synthetic view reference is null once the layout is gone, so the
                        // reset is skipped rather than crashing.
                        if (learn_more_finish_btn == null) return
                        learn_more_finish_btn.visibility = View.GONE
                        learn_more_finish_btn.alpha = 1.0f
                        learn_more_finish_btn.scaleX = 1.0f
                        learn_more_finish_btn.scaleY = 1.0f
                    }

                    // Cancelling (for example on destroy) also hides the button and resets alpha
                    // and scale while its view still exists, so it is never left half faded.
                    override fun onAnimationCancel(animation: Animator?) {
                        this.onAnimationEnd(animation)
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                })
            }.cancelOnDestroy().start()
        })
        // Runs after the observers above are registered, so the lists get their adapters within
        // the same initView call.
        setupCourseLists()
        viewModel.tipLive.observe(this, Observer {
            if (lastTipType == it) return@Observer
            lastTipType = it
            // Each new tip type is shown 500 ms later on a handler cleared through
            // cancelOnDestroy; the end callback is empty here.
            Handler().cancelOnDestroy().postDelayed({
                showTipByTip(it) {}
            }, 500)
        })
        // Data is requested again only when CourseFragment reports false; true and null emissions
        // are ignored.
        CourseFragment.visibleLiveData.observe(this, Observer {
            if (it == false) viewModel.requestData()
        })
    }

    // Both lists use the view model's animUnitDelay for every item animation duration, so item
    // add, remove, change and move animations follow the view model's timing unit. Both adapters
    // come from the view model and receive this fragment's context.
    private fun setupCourseLists() {
        main_course_list.layoutManager = LinearLayoutManager(mContext)
        main_course_list.itemAnimator = DefaultItemAnimator().apply {
            addDuration = viewModel.animUnitDelay
            removeDuration = viewModel.animUnitDelay
            changeDuration = viewModel.animUnitDelay
            moveDuration = viewModel.animUnitDelay
        }
        main_course_list.adapter = viewModel.mainListAdapter.apply {
            setContext(mContext)
        }
        secondary_course_list.layoutManager = LinearLayoutManager(mContext)
        secondary_course_list.itemAnimator = DefaultItemAnimator().apply {
            addDuration = viewModel.animUnitDelay
            removeDuration = viewModel.animUnitDelay
            changeDuration = viewModel.animUnitDelay
            moveDuration = viewModel.animUnitDelay
        }
        secondary_course_list.adapter =
                viewModel.secondaryListAdapter.apply { setContext(mContext) }
    }

    // Does nothing if either entry view is missing or there is no host activity. The listener
    // passes the popup's dismissal on to endCallback, and an unknown tip type calls endCallback at
    // once.
    private fun showTipByTip(tipType: Int?, endCallback: () -> Unit) {
        if (game_entry == null || history_entry == null) return
        val showlistener = object : PopupViewEx.OnShowListener {
            override fun onDismiss() {
                endCallback()
            }

            override fun onShow() {

            }

        }


        hostActivity?.let {
            when (tipType) {
                TodayCourseViewModel.TIP_SHOW_CENTER -> {
                    // Runs when MainDialogManager reaches this entry in the course-tab queue. It
                    // plays the unlock sound, pulses the game entry and shows its bubble, then
                    // calls onDialogDismiss after 7000 ms to let the queue move on.
                    MainDialogManager.showInQueue(MainTab.COURSE_TAB, DialogType.AudioEffect) { manager, _ ->
                        playAudio("jiesuo_music.mp3")

                        measureVisibleRect(game_entry)
                        this@TodayCourseFragment.activity?.let { hostActivity ->
                            firstShowGameEntry(hostActivity, showlistener)
                        }
                        manager.handler
                            .postDelayed({
                                manager.onDialogDismiss()
                            }, 7000)
                    }
                }
                TodayCourseViewModel.TIP_SHOW_HISTORY -> {
                    measureVisibleRect(history_entry)
                    // This tip is not queued through MainDialogManager; the bubble over the
                    // history entry is shown at once.
                    firstShowHistory(it, showlistener)
                }
                TodayCourseViewModel.TIP_PUNCH_IN -> {
                    // Plays the punch-in prompt and frees the queue after 2000 ms; the
                    // launch-finish prompt below does the same after 4000 ms.
                    MainDialogManager.showInQueue(MainTab.COURSE_TAB, DialogType.AudioEffect) { manager, _ ->
                        playAudio("leo_prompt_chayibu_zh.mp3")
                        manager.handler
                            .postDelayed({
                                manager.onDialogDismiss()
                            }, 2000)
                    }
                }
                TodayCourseViewModel.TIP_LAUNCH_FINISH -> {
                    MainDialogManager.showInQueue(MainTab.COURSE_TAB, DialogType.AudioEffect) { manager, _ ->
                        playAudio("leo_prompt_jinrikechen_zh.mp3")
                        manager.handler
                            .postDelayed({
                                manager.onDialogDismiss()
                            }, 4000)
                    }
                }
                else -> endCallback()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        audioPlayer?.release()
    }

    // Playback errors are printed and swallowed, so a failing sound never interrupts the tip flow.
    private fun playAudio(url: String) {
        try {
            if (audioPlayer == null) {
                audioPlayer = LingoAudioPlayer(mContext)
            }
            audioPlayer?.play(UriUtil.toUri(url))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Only measures the view; the results are not used.
    private fun measureVisibleRect(view: View) {
        var rect = Rect()
        view.getGlobalVisibleRect(rect)
        rect.height()
        view.height
    }

    private fun firstShowHistory(
        pActivity: FragmentActivity,
        listener: PopupViewEx.OnShowListener
    ) {
        // The bubble text is set in code on the shared tip layout.
        val contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_main_tip, null)
        contentView.findViewById<TextView>(R.id.content_text).text = "学过的课程去这里了哦～"

        // A measure spec of 0 means UNSPECIFIED with size 0, so the bubble gets its natural size,
        // which is needed for the offset math below.
        contentView.measure(0, 0)

        val popup =
            PopupViewEx.Builder()
                .setView(contentView)
                .setOutsideTouchable(true)
                .setFocusable(false)
                .setAnimationStyle(0).setShowListener(listener)
                .build(pActivity)
        // The x offset centres the bubble over the anchor: a 200 px anchor and a 120 px bubble
        // give 100 − 60 = 40. The y offset is minus the anchor height plus the bubble height, for
        // example −(80 + 50) = −130.
        popup.showAtOffset(pActivity.history_entry, pActivity.history_entry.width / 2 - contentView.measuredWidth / 2, -pActivity.history_entry.height - contentView.measuredHeight)
        // Dismissing after 3000 ms triggers the listener's onDismiss and so the end callback.
        Handler().cancelOnDestroy().postDelayed({ popup.dismiss() }, 3000)

    }


    private fun firstShowGameEntry(
        hostActivity: FragmentActivity,
        listener: PopupViewEx.OnShowListener
    ) {
        // The pulse and light sweep start at once, before the bubble appears.
        playGameEntryPulse()

        // 显示提示气泡
        val contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_main_tip, null)
        contentView.findViewById<TextView>(R.id.content_text).text = "恭喜解锁课程大厅～"

        contentView.measure(0, 0)
        val popup =
            PopupViewEx.Builder()
                .setView(contentView)
                .setOutsideTouchable(true)
                .setFocusable(false)
                .setAnimationStyle(0).setShowListener(listener)
                .build(hostActivity)
        // The bubble appears 500 ms after the pulse starts. It is shown only if the fragment still
        // has an activity that is not finishing and the game entry view still exists.
        Handler().cancelOnDestroy().postDelayed(
            {
                val currentActivity = this@TodayCourseFragment.activity
                if (currentActivity != null && !currentActivity.isFinishing && hostActivity.game_entry != null) {
                    popup.showAtOffset(
                        hostActivity.game_entry,
                        hostActivity.game_entry.width / 2 - contentView.measuredWidth / 2,
                        -hostActivity.game_entry.height - contentView.measuredHeight
                    )
                }
            }, 500
        )
        // Posted separately from the show, so the dismiss runs at 3500 ms even if the bubble was
        // never shown. When it was shown, it stays for about 3000 ms.
        Handler().cancelOnDestroy().postDelayed({
            popup.dismiss()
        }, 3500)
    }

    // The pivot is set to the centre so the pulse scales around the middle of the view. The
    // keyframes 1 → 1.08 → 1 → 1.03 → 1 over 1000 ms linear give four 250 ms segments.
    private fun playGameEntryPulse() {
        game_entry.pivotX = game_entry.width / 2f
        game_entry.pivotY = game_entry.height / 2f
        ValueAnimator.ofFloat(1f, 1.08f, 1f, 1.03f, 1f).apply {
            interpolator = LinearInterpolator()
            addUpdateListener {
                with((it.animatedValue as Float)) {
                    if (game_entry != null) {
                        game_entry.scaleX = this
                        game_entry.scaleY = this
                    }
                }
            }
            duration = 1000
        }.cancelOnDestroy().start()
        game_entry_anim_light.visibility = View.VISIBLE

        // The light overlay slides from 0 to the entry's width, starting 200 ms after the pulse
        // and lasting 1000 ms.
        ObjectAnimator.ofFloat(
            game_entry_anim_light,
            "translationX",
            0f,
            game_entry.width.toFloat()
        ).apply {
            startDelay = 200
            duration = 1000
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                // The light is hidden when the sweep ends. Android also calls onAnimationEnd after
                // a cancel, which is why the empty onAnimationCancel is enough.
                override fun onAnimationEnd(animation: Animator?) {
                    if (game_entry_anim_light != null) {
                        game_entry_anim_light.visibility = View.GONE
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
        }.cancelOnDestroy().start()
    }

    // The first resume after initData is skipped because data was just requested. Later resumes
    // refresh only while HomeFragment.isUserVisible() is true, and the flag is cleared on every
    // resume.
    override fun onResume() {
        super.onResume()
        if (!skipResumeRefresh && HomeFragment.isUserVisible()) {
            viewModel.requestData()
        }
        skipResumeRefresh = false
    }

    // Sets the flag after starting the request, so the onResume that follows skips its own
    // refresh.
    override fun initData() {
        super.initData()
        viewModel.requestData()
        skipResumeRefresh = true
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hidden changes are reported to the monitoring SDK, like the other fragment callbacks.
        if (FragmentUtil.isFragment(this)) {
            // Passes the current time in microseconds and this fragment's page id together with
            // the new hidden state.
            ThanosFragmentLifeCycle.onHiddenChanged(
                this,
                TimeUtils.currentTimeMicros(), thanos_random_page_id_fragment_sakurajiang,
                hidden
            )
        }
    }

    // Always returns 3.
    fun getPageType(): Int? = 3

    // Maps a launch request from the view model to a screen. Unknown types are ignored, and
    // nothing happens without a host activity.
    override fun onActivityLaunch(params: BaseViewModel.ActivityLaunch) {
        hostActivity?.run {
            when (params.type) {
                TodayCourseViewModel.ACTIVITY_CLASS_HALL -> {
                    GameActivity.dispatch(this, "eva")
                }
                TodayCourseViewModel.ACTIVITY_ALREADY_LEARNED -> {
                    HistoryCourseActivity.start(this)
                }
                TodayCourseViewModel.ACTIVITY_PRESALE -> {
                    // Uses tagUrl from the current UI data. It falls back to the configured
                    // purchase route when there is no UI data or when tagUrl is null.
                    val url =
                        viewModel.uiDataLive.value
                            ?.tagUrl ?: SproutAppConfig.Route.getAgainPurchaseUrl()
                    WebActivityHelper.launch(url, this)
                }
                TodayCourseViewModel.ACTIVITY_PUNCH_IN -> {
                    // with brings GameCourseCheck into scope, so its member can be called while
                    // the host activity is still the implicit receiver from run.
                    with(GameCourseCheck) { launchGamePunchIn() }
                }
                TodayCourseViewModel.ACTIVITY_ALREADY_PUNCHED_IN -> {
                    with(GameCourseCheck) { launchGameCalendar() }
                }
            }
        }
    }
}
