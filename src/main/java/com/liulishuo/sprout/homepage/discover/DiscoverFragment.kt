/*
 * Renders the discover tab of the home page: a DiscoveryViewModel's state decides which sections
 * are shown, and taps are passed back to that view model. The view model is built lazily, and its
 * container exposes a state flow and a side-effect flow. onViewCreated wires the list adapter and
 * click listeners, then collects both flows in lifecycleScope. Each Success state sets the
 * visibility of every optional section and reports the shown items to the view model, while side
 * effects queue a VIP guide dialog, refresh the base view model or go to the shared handler.
 * Reshowing the tab reloads data, and visibility changes switch banner looping.
 */
package com.liulishuo.sprout.homepage.discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.liulishuo.sprout.R
import com.liulishuo.sprout.adapter.ItemAdapter
import com.liulishuo.sprout.adapter.ItemType
import com.liulishuo.sprout.flutter.fragment.GuideUserDialog
import com.liulishuo.sprout.homepage.base.MainBaseFragment
import com.liulishuo.sprout.homepage.base.business.BaseFragmentViewModel
import com.liulishuo.sprout.homepage.discover.bussiness.DiscoveryPageState
import com.liulishuo.sprout.homepage.discover.bussiness.DiscoverySideEffect
import com.liulishuo.sprout.homepage.discover.bussiness.DiscoveryViewModel
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.mvi.CacheConfig
import com.liulishuo.sprout.mvi.CommonPageState
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.mvi.isCache
import com.liulishuo.sprout.prioritydialog.DialogType
import com.liulishuo.sprout.prioritydialog.MainDialogManager
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.CommonLoadView
import com.liulishuo.sprout.view.bannerview.BannerView
import com.liulishuo.sprout.view.bannerview.factory.BannerViewFactory
import com.liulishuo.sprout.view.bannerview.model.BannerContent
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.liulishuo.thanossdk.ThanosFragmentLifeCycle
import com.liulishuo.thanossdk.utils.FragmentUtil
import com.liulishuo.thanossdk.utils.TimeUtils
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.fragment_discover.*
import kotlinx.coroutines.flow.collect

class DiscoverFragment : MainBaseFragment() {

    /**
     * Created on first access and scoped to this fragment; the factory ignores modelClass and
     * always returns a new DiscoveryViewModel.
     */
    private val discoveryViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return DiscoveryViewModel() as T
            }

        })[DiscoveryViewModel::class.java].also {
            // Runs once per fragment instance, right after the instance is obtained; the Success
            // state class is passed as the cacheable type, which is why the state collector below
            // may receive cached Success data.
            it.cacheConfig = CacheConfig("DiscoverFragment", DiscoveryPageState.Success::class)
        }
    }

    override val mainTab: MainTab
        get() = MainTab.DISCOVER_TAB

    /**
     * The base view model is keyed by BaseFragmentViewModel and bound to this tab's mainTab; its
     * onCreate hook is left empty, so this screen's data comes from discoveryViewModel instead.
     */
    override fun provideViewModel(): BaseFragmentViewModel {
        return ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return object : BaseFragmentViewModel(mainTab) {
                    override fun onCreate() {
                        // do nothing.
                    }
                } as T
            }
        })[BaseFragmentViewModel::class.java]
    }

    /**
     * Inflates without attaching to the container. When FragmentUtil reports this as a fragment,
     * the view is passed to ThanosFragmentLifeCycle.onCreateView with the current time in
     * microseconds, and the returned view is used instead.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_discover, container, false)
        return if (FragmentUtil.isFragment(this)) {
            ThanosFragmentLifeCycle.onCreateView(this, TimeUtils.currentTimeMicros(), thanos_random_page_id_fragment_sakurajiang, view)
        } else {
            view
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is a local registered with discoveryViewModel for ExtensionLesson items; the
        // Success branch below captures it to submit lists, so it must exist before collection
        // starts.
        val extensionLessonListAdapter = ItemAdapter(requireContext())
        extensionLessonListAdapter.registerViewModel(ItemType.ExtensionLesson, discoveryViewModel)
        extensionClassListView.adapter = extensionLessonListAdapter
        extensionClassListView.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        // Each tile click calls the matching view model handler first, then reports the click to
        // the two tracking helpers.
        vipRemindView.setOnClickListener {
            discoveryViewModel.onVipRemindClick()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        dailyWordView.setOnClickListener {
            discoveryViewModel.onDailyWordClick()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        dailyReaderView.setOnClickListener {
            discoveryViewModel.onDailyReaderClick()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        llGoodnightStory.setOnClickListener {
            discoveryViewModel.onGoodNightClick()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        dailySongView.setOnClickListener {
            discoveryViewModel.onDailySongClick()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        leoFMView.setOnClickListener {
            discoveryViewModel.onLeoFMClick()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        // Retrying calls refresh; its Loading, Success or Failed states come back through the
        // state collector below.
        loadView.setOnRefreshClickListener {
            discoveryViewModel.refresh()
        }
        bannerView.setViewFactory(BannerViewFactory())
        // The clicked item is cast to BannerContent before forwarding; the banner is filled from
        // the carousels of the Success state.
        bannerView.setOnBannerItemClickListener(object : BannerView.OnBannerItemClickListener {
            override fun onBannerItemClick(data: Any?) {
                discoveryViewModel.onBannerClick(data as BannerContent)
            }

        })
        extensionClassView.setOnClickListener {
            discoveryViewModel.onExtensionMoreClick()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        vipCenterView.setOnClickListener {
            discoveryViewModel.onVipCenterClick()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        // launchWhenCreated suspends collection while the fragment is below CREATED, and
        // lifecycleScope cancels it when the fragment is destroyed.
        lifecycleScope.launchWhenCreated {
            discoveryViewModel.container.stateFlow.collect {
                SproutLog.d("DiscoveryFragment", "isCache = ${it.isCache} state = $it")
                // Loading and Failed only switch loadView; only Success touches the content views,
                // and any other state type matches no branch and is ignored.
                when (it) {
                    is DiscoveryPageState.Loading -> {
                        loadView.setLoadState(CommonLoadView.LoadState.Loading)
                    }
                    is DiscoveryPageState.Success -> {
                        // 因为可能会展示缓存，所以老的脏数据会展示出来,需要以新的数据为准，对不需要展示的view进行隐藏
                        loadView.setLoadState(CommonLoadView.LoadState.Success)
                        if (it.showDailyReaderNew) {
                            dailyReaderNewView.isVisible = true
                        } else {
                            dailyReaderNewView.isGone = true
                        }
                        // VIP remind and VIP center are mutually exclusive: exactly one is visible
                        // after each Success, and its show event is reported every time a Success
                        // is applied.
                        if (it.showVipRemind) {
                            vipRemindView.isVisible = true
                            discoveryViewModel.onVipRemindShow()
                            vipCenterView.isGone = true
                        } else {
                            vipCenterView.isVisible = true
                            discoveryViewModel.onVipCenterShow()
                            vipRemindView.isGone = true
                        }
                        val bannerData = it.bannerData
                        // The banner shows only when data is non-null and carousels has at least
                        // one entry, so an empty list hides it just like a null bannerData. The
                        // first carousel is reported at once, and the page listener reports later
                        // selections by index into this state's carousels. The listener is
                        // replaced on every Success.
                        if (bannerData?.data != null && bannerData.data.carousels.isNotEmpty()) {
                            bannerView.isVisible = true
                            val carousels = bannerData.data.carousels
                            bannerView.setDataList(carousels)
                            bannerView.start()
                            discoveryViewModel.onBannerShow(carousels.first())
                            bannerView.setOnBannerPageChangeListener(object : BannerView.OnBannerPageChangeListener {
                                override fun onBannerPageSelected(pos: Int) {
                                    discoveryViewModel.onBannerShow(carousels[pos])
                                }

                            })
                        } else {
                            bannerView.isGone = true
                        }
                        // isNullOrEmpty treats null and an empty list alike; the list and "more"
                        // show events are reported only when the section is visible.
                        if (it.extensionLessonList.isNullOrEmpty()) {
                            extensionClassView.isGone = true
                        } else {
                            extensionClassView.isVisible = true
                            extensionLessonListAdapter.submitList(it.extensionLessonList)
                            discoveryViewModel.onExtensionListShow()
                            discoveryViewModel.onExtensionMoreShow()
                        }
                        // The four daily tiles have no visibility toggle here, and their show
                        // events fire on every Success, including a cached one.
                        dailyWordDateView.text = it.dailyWordDate
                        discoveryViewModel.onDailyWordShow()
                        discoveryViewModel.onDailyReaderShow()
                        discoveryViewModel.onDailySongShow()
                        discoveryViewModel.onLeoFMShow()
                    }
                    is CommonPageState.Failed -> {
                        loadView.setLoadState(CommonLoadView.LoadState.Failed)
                    }
                }
            }
        }

        lifecycleScope.launchWhenCreated {
            // A second coroutine handles one-off effects apart from state rendering.
            // FetchDialogData refreshes the base view model, and any other CommonSideEffect goes
            // to the shared handler with the host activity, which requires the fragment to be
            // attached at that moment.
            discoveryViewModel.container.sideEffectFlow.collect {
                when (it) {
                    is DiscoverySideEffect.ShowVipGuide -> {
                        showVipGuideDialog()
                    }
                    is DiscoverySideEffect.FetchDialogData -> refreshViewModel()
                    is CommonSideEffect -> {
                        CommonSideEffect.handle(activity!!, it)
                    }
                }
            }
        }
    }

    /**
     * The dialog is queued with MainDialogManager under the discover tab rather than shown
     * directly. The lambda runs when the manager invokes it, with the manager and a host, and the
     * popup show event is reported at that point.
     */
    private fun showVipGuideDialog() {
        MainDialogManager.showInQueue(MainTab.DISCOVER_TAB, DialogType.CommonDialog) { manager, host ->
            discoveryViewModel.onVipPopupWindowShow()
            val dialog = GuideUserDialog.newInstance()
            dialog.setImageSetter(object : GuideUserDialog.ImageSetter {
                override fun setImage(imageView: ImageView) {
                    imageView.setImageResource(R.drawable.bg_vip_dialog)
                }
            })
            dialog.withGuideInterface(object : GuideUserDialog.guideUserInterface {
                // Records whether the image was tapped before dismissal, so the single report on
                // dismiss carries the outcome; for example, closing without a tap reports false.
                private var imageClicked = false
                override fun onImageClicked() {
                    imageClicked = true
                }

                override fun onDismissed() {
                    // Dismissal is reported back to the manager that queued this dialog before the
                    // click result is sent to the view model.
                    manager.onDialogDismiss()
                    discoveryViewModel.onVipPopupWindowClick(imageClicked)
                }

                override fun onShown() {

                }

            })
            // host is cast to FragmentActivity to reach its supportFragmentManager.
            dialog.showDialog((host as FragmentActivity).supportFragmentManager, "GuideUserDialog")
        }
    }


    /**
     * Reshowing the tab calls loadData(true); the resulting states reach the views through the
     * existing state collector.
     */
    override fun onReshow() {
        super.onReshow()
        discoveryViewModel.loadData(true)
    }

    /**
     * bannerLoop follows tab visibility, so the banner loops only while the tab is visible.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        bannerView.bannerLoop = visible
    }
}
