/*
 * Shows the course tab and keeps it in step with a CourseViewModel. On view creation it builds an
 * item adapter whose rows are driven either by that view model directly or by trail-session item
 * models that report back to it as their container host. Two lifecycle-bound collectors then run
 * side by side: one renders each state (load view, punch-in pill, coin counter, row list, pending
 * scroll) and one turns one-off side effects into dialogs, screens, web pages, audio or popups.
 * Both reach views through requireView(), so they rely on the view created in onCreateView being
 * present while they run.
 */
package com.liulishuo.sprout.course.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.lingoplayer.LingoAudioPlayer
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.R
import com.liulishuo.sprout.adapter.ItemAdapter
import com.liulishuo.sprout.adapter.ItemType
import com.liulishuo.sprout.course.business.CourseSideEffect
import com.liulishuo.sprout.course.business.CourseState
import com.liulishuo.sprout.course.business.CourseViewModel
import com.liulishuo.sprout.course.business.PunchInState
import com.liulishuo.sprout.course.datasource.CourseRepository
import com.liulishuo.sprout.course.ui.dialog.CloseJoinGroupDialog
import com.liulishuo.sprout.homepage.base.MainBaseFragment
import com.liulishuo.sprout.homepage.datasource.UserPackageRepository
import com.liulishuo.sprout.homepage.home.history_course.HistoryCourseActivity
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.mvi.CacheConfig
import com.liulishuo.sprout.mvi.CommonPageState
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.trailsession.TrailSessionListSideEffect
import com.liulishuo.sprout.trailsession.TrailSessionRepositoryImpl
import com.liulishuo.sprout.trailsession.ui.TrailHeaderViewModel
import com.liulishuo.sprout.trailsession.ui.TrailSessionAixViewModel
import com.liulishuo.sprout.trailsession.ui.TrailSessionListActivity
import com.liulishuo.sprout.trailsession.ui.TrailSessionPhonicsViewModel
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.setOnSingleClickListener
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.CommonLoadView
import com.liulishuo.sprout.view.PopupViewEx
import com.liulishuo.sprout.web.WebActivityHelper
import com.liulishuo.thanossdk.ThanosFragmentLifeCycle
import com.liulishuo.thanossdk.utils.FragmentUtil
import com.liulishuo.thanossdk.utils.TimeUtils
import kotlinx.coroutines.flow.collect

/**
 * 功能描述：课程首页
 */
class CourseFragment : MainBaseFragment() {

    private val TAG = "CourseFragment"

    override val mainTab: MainTab
        get() = MainTab.COURSE_TAB

    /**
     * Built on first use, which here is the first asset-audio side effect; binding it to the
     * fragment lifecycle ties playback to that lifecycle, and requireContext() means it must not
     * be touched before the fragment is attached.
     */
    private val lingoPlayer: LingoAudioPlayer by lazy {
        LingoAudioPlayer(requireContext()).apply {
            bindLifecycle(lifecycle)
        }
    }

    /**
     * ViewModelProviders keeps one CourseViewModel per fragment scope, so the factory runs only
     * when none exists yet. The apply block runs once per fragment instance and sets a cache keyed
     * "courseTab" that is tied to the Success state class.
     */
    private val viewModel: CourseViewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            // Always returns a CourseViewModel whatever modelClass asks for; the get call below
            // only ever asks for that class.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return CourseViewModel(
                    CourseRepository(),
                    UserPackageRepository,
                    TrailSessionRepositoryImpl
                ) as T
            }
        }).get(CourseViewModel::class.java).apply {
            cacheConfig = CacheConfig("courseTab", CourseState.Success::class)
        }
    }

    companion object {
        /**
         * Lives in the companion, so every CourseFragment instance writes the same value and
         * observers see whichever instance changed visibility last.
         */
        val visibleLiveData = MutableLiveData<Boolean>()
    }

    /**
     * The view is inflated without attaching to the container; when FragmentUtil reports this as a
     * fragment, the returned view is whatever ThanosFragmentLifeCycle.onCreateView gives back for
     * it, stamped with the current time in microseconds.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_course, container, false)
        return if (FragmentUtil.isFragment(this)) {
            return ThanosFragmentLifeCycle.onCreateView(this, TimeUtils.currentTimeMicros(), thanos_random_page_id_fragment_sakurajiang, view)
        } else {
            view
        }
    }

    /**
     * Passes true on reshow, while the load view's retry button calls requestCourseData with no
     * argument.
     */
    override fun onReshow() {
        viewModel.requestCourseData(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The three trail-session item models each get the course view model as container host,
        // while the remaining course row types are served by the course view model itself.
        val adapter = ItemAdapter(requireContext()).apply {
            registerViewModel(
                ItemType.TrailSessionAix,
                TrailSessionAixViewModel(launchPreSaleWhenExpired = true).apply {
                    setContainerHost(viewModel)
                })
            registerViewModel(
                ItemType.TrailSessionPhonics,
                TrailSessionPhonicsViewModel(launchPreSaleWhenExpired = true).apply {
                    setContainerHost(viewModel)
                })
            registerViewModel(ItemType.TrailSessionHeader, TrailHeaderViewModel().apply {
                setContainerHost(viewModel)
            })

            registerViewModel(ItemType.CourseJoinClass, viewModel)
            registerViewModel(ItemType.CourseLiveEntry, viewModel)
            registerViewModel(ItemType.CourseRestTime, viewModel)
            registerViewModel(ItemType.CourseTodayCourse, viewModel)
            registerViewModel(ItemType.CourseTrialEntry, viewModel)
            registerViewModel(ItemType.CommonTailLogo, viewModel)
        }
        // Removing the item animator means lists passed to submitList are applied without change
        // animations.
        requireView().findViewById<RecyclerView>(R.id.rv_home_study).apply {
            layoutManager = SnappingLinearLayoutManager(this@CourseFragment.context, RecyclerView.VERTICAL, false)
            this.adapter = adapter
            itemAnimator = null
        }

        requireView().findViewById<View>(R.id.v_punch_container).setOnSingleClickListener { viewModel.onPunchInClick() }

        requireView().findViewById<CommonLoadView>(R.id.clv_course_tab).setOnRefreshClickListener { viewModel.requestCourseData() }

        requireView().findViewById<TextView>(R.id.tv_coin_amount).setOnSingleClickListener { viewModel.onCoinClick() }

        // launchWhenCreated pauses collection whenever the lifecycle falls below CREATED and
        // resumes it afterwards, so a state can be rendered again after a pause.
        lifecycleScope.launchWhenCreated {
            viewModel.container.stateFlow.collect { state ->
                SproutLog.d(TAG, "collect state:$state")
                // Only Loading, Failed and Success change the screen; any other state is ignored.
                // Loading and Failed hide the punch container view but leave the punch and coin
                // groups as they were.
                when (state) {
                    is CourseState.Loading -> {
                        requireView().findViewById<CommonLoadView>(R.id.clv_course_tab).setLoadState(CommonLoadView.LoadState.Loading)
                        requireView().findViewById<View>(R.id.v_punch_container).visibility = View.GONE
                    }

                    is CommonPageState.Failed -> {
                        requireView().findViewById<CommonLoadView>(R.id.clv_course_tab).setLoadState(CommonLoadView.LoadState.Failed)
                        requireView().findViewById<View>(R.id.v_punch_container).visibility = View.GONE
                    }

                    is CourseState.Success -> {
                        requireView().findViewById<CommonLoadView>(R.id.clv_course_tab).setLoadState(CommonLoadView.LoadState.Success)

                        // Disable hides the whole punch group. Ready draws a 77dp pill with a
                        // solid background and white text, and Finish a 89dp pill with a
                        // translucent background and orange text. Both report a show event on
                        // every Success render, so a repeated emission reports again.
                        when (state.punchInState) {
                            PunchInState.Disable -> {
                                requireView().findViewById<Group>(R.id.group_punch_container).visibility = View.GONE
                            }

                            PunchInState.Ready -> {
                                requireView().findViewById<Group>(R.id.group_punch_container).visibility = View.VISIBLE
                                requireView().findViewById<View>(R.id.v_punch_container).layoutParams.width = DensityUtil.dip2px(context, 77f)
                                requireView().findViewById<View>(R.id.v_punch_container).setBackgroundResource(R.drawable.bg_corner_33dp_ffc62b)
                                requireView().findViewById<TextView>(R.id.tv_to_punch_in).setTextColor(Color.parseColor("#ffffff"))
                                requireView().findViewById<TextView>(R.id.tv_to_punch_in).text = "去打卡"

                                viewModel.onPunchInShow()
                            }

                            PunchInState.Finish -> {
                                requireView().findViewById<Group>(R.id.group_punch_container).visibility = View.VISIBLE
                                requireView().findViewById<View>(R.id.v_punch_container).layoutParams.width = DensityUtil.dip2px(context, 89f)
                                requireView().findViewById<View>(R.id.v_punch_container).setBackgroundResource(R.drawable.bg_corner_33dp_30ebebf5)
                                requireView().findViewById<TextView>(R.id.tv_to_punch_in).setTextColor(Color.parseColor("#ff9800"))
                                requireView().findViewById<TextView>(R.id.tv_to_punch_in).text = "打卡日历"

                                viewModel.onPunchInShow()
                            }
                        }

                        // An empty coinAmount hides the coin group. Otherwise the text is set
                        // before the group is shown, and onCoinShow fires on every such render.
                        if (state.coinAmount.isEmpty()) {
                            requireView().findViewById<Group>(R.id.group_coin_container).visibility = View.GONE
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_coin_amount).text = state.coinAmount
                            requireView().findViewById<Group>(R.id.group_coin_container).visibility = View.VISIBLE
                            viewModel.onCoinShow()
                        }

                        adapter.submitList(state.courseBaseModels)
                        // -1 means no pending scroll. Clearing it right after scrolling keeps a
                        // later emission of the same state from scrolling and reporting again. The
                        // position must be a valid index into courseBaseModels, or the lookup
                        // throws.
                        if (state.scrollPosition != -1) {
                            requireView().findViewById<RecyclerView>(R.id.rv_home_study).smoothScrollToPosition(state.scrollPosition)
                            viewModel.clearScrollPosition()
                            viewModel.onStudyReportTipShow(state.courseBaseModels[state.scrollPosition])
                        }
                    }

                    else -> {
                    }
                }
            }
        }

        // Side effects go to a separate collector so one-off events don't have to wait behind
        // state rendering.
        lifecycleScope.launchWhenCreated {
            viewModel.container.sideEffectFlow.collect { sideEffect ->
                SproutLog.d(TAG, "collect sideEffect:$sideEffect")
                when (sideEffect) {
                    is CourseSideEffect.NavigateToCloseJoinGroup -> {
                        // fragmentManager is null once the fragment is detached, and then no
                        // dialog is shown. The dialog's cancel and confirm callbacks go back into
                        // the view model.
                        fragmentManager?.let { fm ->
                            CloseJoinGroupDialog({ viewModel.onCloseJoinCancelClick() }, { viewModel.onCloseJoinConfirmClick() }).showDialog(fm, "CloseJoinGroupDialog")
                        }
                    }

                    is TrailSessionListSideEffect.ShowStudyReportTips -> {
                        showStudyReportTip(sideEffect.id)
                    }

                    is CourseSideEffect.NavigateToHistoryEntry -> {
                        HistoryCourseActivity.start(requireActivity())
                    }

                    is CourseSideEffect.NavigateToPurchase -> {
                        // The purchase page URL comes from the side effect itself, while the
                        // join-group page below always opens the URL from app config.
                        val targetUrl = sideEffect.targetUrl
                        val context = requireContext()
                        WebActivityHelper.launch(targetUrl, context)
                    }

                    is CourseSideEffect.NavigateToJoinGroup -> {
                        val url = SproutAppConfig.Route.getJoinClassUrl()
                        val context = requireContext()
                        WebActivityHelper.launch(url, context)
                    }

                    is CourseSideEffect.NavigateToTrialEntry -> {
                        startActivity(Intent(requireContext(), TrailSessionListActivity::class.java))
                    }

                    is CourseSideEffect.NavigateToShowCommonDialog -> {
                        showCommonDialog(sideEffect.commonDialogModel)
                    }

                    is CourseSideEffect.NavigateToPlayAssetAudio -> {
                        // The asset name is turned into an asset URI; the first such event also
                        // creates the player.
                        lingoPlayer.play(UriUtil.buildAssetUri(sideEffect.assetName))
                    }

                    is CommonSideEffect -> {
                        // Kotlin's when takes the first branch that matches, so the specific side
                        // effects above win over this catch-all. activity!! throws if the fragment
                        // has no activity.
                        CommonSideEffect.handle(activity!!, sideEffect)
                    }

                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Finds the row inside the list whose view tag equals id. If that row is not currently laid
     * out, findViewWithTag gives null and no tip appears.
     */
    private fun showStudyReportTip(id: String) {
        val view = requireView().findViewById<RecyclerView>(R.id.rv_home_study).findViewWithTag<View>(id)
        view?.let {
            // The tip layout is inflated without a parent and measured unconstrained so its
            // natural size is known before the popup is built.
            val contentView = LayoutInflater.from(context).inflate(R.layout.layout_study_report_tip, null)
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            // No popup is built when the activity is gone. The popup takes focus but ignores
            // touches and outside touches.
            val popupView = activity?.let { activity ->
                PopupViewEx.Builder()
                    .setView(contentView)
                    .setFocusable(true)
                    .setOutsideTouchable(false)
                    .setTouchable(false)
                    .build(activity)
            }
            // The horizontal offset is a third of the row width, and the vertical offset is minus
            // the row height minus 30dp. For a 300x120px row where dip2px gives 90px for 30dp, the
            // offsets are 100 and -210.
            popupView?.showAtOffset(view, view.width / 3, -view.height - DensityUtil.dip2px(context, 30f))
        }
    }

    /**
     * The base class's visibility handling runs before the shared value is updated.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // Writes visible into the shared companion value.
        visibleLiveData.value = visible
    }
}
