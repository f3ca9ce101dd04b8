/*
 * Drives the study tab of the home screen: it builds a HomePageViewModel through a custom factory,
 * then collects the model's state flow to switch the load view and fill the home list, and its
 * side-effect flow to run guides, popups, refreshes and the QR scanner. User clicks go to the view
 * model first, and the view model answers with side effects that this fragment carries out, so
 * scanning runs click, onJumpScanClick, NavigateToJumpScan, then startScan. Popups and the banner
 * guide both wait in MainDialogManager's queue for the study tab, and each must call
 * onDialogDismiss to release it.
 */
package com.liulishuo.sprout.homepage.home.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.base.CommonApi.Popup
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.flutter.HomePopupUtils
import com.liulishuo.sprout.flutter.utils.CoursePurchaseState
import com.liulishuo.sprout.flutter.utils.GuideDialogManage
import com.liulishuo.sprout.homepage.HomeDialogData
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.homepage.base.MainBaseFragment
import com.liulishuo.sprout.homepage.home.business.HomePageSideEffect
import com.liulishuo.sprout.homepage.home.business.HomePageState
import com.liulishuo.sprout.homepage.home.business.HomePageViewModel
import com.liulishuo.sprout.homepage.home.guide.GuideType
import com.liulishuo.sprout.homepage.home.guide.GuideView
import com.liulishuo.sprout.homepage.home.guide.GuideViewAttr
import com.liulishuo.sprout.homepage.home.guide.GuideViewChangeListener
import com.liulishuo.sprout.homepage.home.guide.GuideViewHelper
import com.liulishuo.sprout.homepage.home.guide.GuideViewItem
import com.liulishuo.sprout.homepage.home.guide.HomeGuideModel
import com.liulishuo.sprout.homepage.home.guide.OnCustomClickListener
import com.liulishuo.sprout.homepage.home.guide.OnGuideProgressListener
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.mvi.CacheConfig
import com.liulishuo.sprout.mvi.CommonPageState
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.prioritydialog.DialogType
import com.liulishuo.sprout.prioritydialog.MainDialogManager
import com.liulishuo.sprout.qrcode.ScannerActivity
import com.liulishuo.sprout.utils.PermissionHelper
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.CommonLoadView
import com.liulishuo.sprout.view.SproutCommonDialog
import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.coroutines.flow.collect

class HomeFragment : MainBaseFragment() {

    companion object {
        private const val TAG = "HomeFragment"
        private const val scanRequestCode = 0x012C

        /**
         * Kept in the companion, so one value is shared by every HomeFragment instance and can be
         * read without a reference to one; onVisibilityChanged is its only writer here.
         */
        private var userVisible = false

        fun isUserVisible(): Boolean {
            return userVisible
        }

        fun setUserVisible(userVisible: Boolean) {
            this.userVisible = userVisible
        }
    }

    /**
     * The ViewModel is scoped to this fragment. The anonymous factory runs only when the
     * fragment's store holds no HomePageViewModel yet, so the intent extra and mainTab are read
     * once per stored model, not on every fragment instance.
     */
    private val viewModelLazy: Lazy<HomePageViewModel> = lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                // A missing activity, a missing intent or a missing extra all give false.
                val isFromSubmitChildInfo = activity?.intent?.getBooleanExtra("is_from_SubmitChildInfoActivity", false) ?: false
                @Suppress("UNCHECKED_CAST")
                return HomePageViewModel(isFromSubmitChildInfo, mainTab) as T
            }
        }).get(HomePageViewModel::class.java).apply {
            // Runs every time this lazy is first read, which is once per fragment instance, even
            // when the provider returns a model that already existed.
            cacheConfig = CacheConfig("homePageTab", HomePageState.Success::class)
        }
    }
    private val viewModel by viewModelLazy

    /**
     * Stays null until the first Success state that arrives while a context exists.
     */
    private var homePageAdapter: HomePageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resets the helper's notified flag on each fragment creation, before initGuideView can
        // register a listener in response to a side effect.
        GuideViewHelper.setNotified(false)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }


    /**
     * Used both as the factory argument and as the queue key for the newbie guide dialog.
     */
    override val mainTab: MainTab
        get() = MainTab.STUDY_TAB

    override fun onReshow() {
        // Passes true, while the NavigateToRefresh side effect calls requestHomeData with its
        // default argument.
        viewModel.requestHomeData(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        trackPage("home", "course")

        initView()

        // launchWhenCreated keeps collection suspended while the lifecycle is below CREATED. The
        // state collector and the side-effect collector run as two separate coroutines in the
        // fragment's lifecycleScope.
        lifecycleScope.launchWhenCreated {
            viewModel.container.stateFlow.collect { state ->
                SproutLog.d(TAG, "collect state: $state")
                // Only Loading, Success and the shared CommonPageState.Failed change the UI; any
                // other state is only logged.
                when (state) {
                    is HomePageState.Loading -> {
                        clv_home_tab.setLoadState(CommonLoadView.LoadState.Loading)
                    }
                    is HomePageState.Success -> {
                        clv_home_tab.setLoadState(CommonLoadView.LoadState.Success)
                        // The adapter is built once per list view and reused; later Success
                        // states only swap its data. If context is null here, the adapter stays
                        // null and the next Success tries again.
                        if (homePageAdapter == null || rv_home_page.adapter == null) {
                            context?.let {
                                homePageAdapter =
                                        HomePageAdapter(it, viewModel, state.homePageModels, state.enableBannerAutoScroll)
                                // The layout manager is set together with the adapter, so a
                                // rebuilt list view gets both at once.
                                rv_home_page.layoutManager = LinearLayoutManager(it)
                                rv_home_page.adapter = homePageAdapter
                            }
                        } else {
                            // Both setters run before notifyDataSetChanged, so the full rebind
                            // sees the new auto-scroll flag and the new list together.
                            homePageAdapter?.updateEnableBannerAutoScroll(state.enableBannerAutoScroll)
                            homePageAdapter?.setDataList(state.homePageModels)
                            homePageAdapter?.notifyDataSetChanged()
                        }
                    }
                    is CommonPageState.Failed -> {
                        clv_home_tab.setLoadState(CommonLoadView.LoadState.Failed)
                    }
                    else -> Unit
                }
            }
        }

        lifecycleScope.launchWhenCreated {
            viewModel.container.sideEffectFlow.collect { sideEffect ->
                SproutLog.d(TAG, "collect sideEffect:$sideEffect")
                // A side effect that arrives while the fragment has no context is consumed from
                // the flow and dropped, not retried.
                context?.also { ctx ->
                    when (sideEffect) {
                        is HomePageSideEffect.NavigateToShowNewerGuide -> {
                            // Only registers a listener; the guide itself appears later, when
                            // GuideViewHelper reports a banner position.
                            initGuideView(sideEffect.newerGuideDmpModel)
                        }
                        is HomePageSideEffect.NavigateToShowHomeDialog -> {
                            handleDialogData(sideEffect.homeDialogData)
                        }

                        is HomePageSideEffect.NavigateToShowCommonDialog -> {
                            showCommonDialog(sideEffect.commonDialogModel)
                        }

                        is HomePageSideEffect.NavigateToRefresh -> {
                            viewModel.requestHomeData()
                        }

                        is HomePageSideEffect.NavigateToJumpScan -> {
                            startScan()
                        }

                        is CommonSideEffect -> {
                            // Effects shared across pages are handed to CommonSideEffect.handle
                            // together with the host activity.
                            CommonSideEffect.handle(activity!!, sideEffect)
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks one source in fixed priority: server popups first, then DMP popup data, and only if
     * both are null the storage-permission and update check. The same object is returned
     * unchanged.
     */
    private fun handleDialogData(homeDialogData: HomeDialogData): HomeDialogData {
        homeDialogData.apply {
            when {
                homePopups != null -> {
                    // The beta limit dialog replaces the popups only when the version literal
                    // contains "beta" and SproutAppConfig reports beta as disabled; otherwise the
                    // popups are shown.
                    if ("5.9.15".contains("beta") && !SproutAppConfig.isBetaEnabled()) {
                        showBetaLimitDialog()
                    } else {
                        showPopups(homePopups.popups)
                    }
                }
                homeDMPData != null -> {
                    // The DMP data is converted to a Popup so it goes through the same image
                    // download path as server popups.
                    val dmpDataPopup = HomePopupUtils.fromDmpPopupData(homeDMPData)
                    HomePopupUtils.downLoadImage(requireContext(), dmpDataPopup)
                }
                else -> {
                    HomePopupUtils.checkStoragePermissionAndUpdate(requireContext())
                }
            }
        }
        return homeDialogData
    }

    /**
     * Shows only when the host is a MainActivity. The dialog waits in the study tab's queue as
     * BetaFinish. The sub and close buttons free the queue with onDialogDismiss, while the main
     * button ends the process with System.exit(0) and does not release the queue.
     */
    private fun showBetaLimitDialog() {
        (this.activity as? MainActivity)?.let { myActivity ->
            MainDialogManager.showInQueue(MainTab.STUDY_TAB , DialogType.BetaFinish){ manager, source ->
                myActivity.showCommonDialog(
                        title = myActivity.getString(R.string.limit_dialog_title),
                        content = myActivity.getString(R.string.limit_dialog_content),
                        mainButtonText = myActivity.getString(R.string.limit_dialog_btn),
                        buttonClickedListener = object : SproutCommonDialog.ButtonClickedInterface {
                            override fun onMainButtonClick() {
                                System.exit(0)
                            }

                            override fun onSubButtonClick() {
                                manager.onDialogDismiss()
                            }

                            override fun onCloseButtonClick() {
                                manager.onDialogDismiss()
                            }

                        })
            }
        }

    }

    /**
     * An empty or null list falls straight back to the update check. Otherwise the popups are
     * sorted into four lists by exact name, and the current purchase state picks which list may
     * show its first popup.
     */
    private fun showPopups(popups: List<Popup>?) {
        SproutLog.d("HomePopupUtils", "showUpdateOrPopup mPopups = ${popups.isNullOrEmpty()}")
        if (popups.isNullOrEmpty()) {
            HomePopupUtils.checkStoragePermissionAndUpdate(requireContext())
            return
        }
        val newerUserList = arrayListOf<Popup>()
        val onlyBuyPhonicsUserList = arrayListOf<Popup>()
        val onlyBuyAixUserList = arrayListOf<Popup>()
        val bothAixPhonicsUserList = arrayListOf<Popup>()
        // Names are compared exactly, so a popup with any other name lands in no list. Several
        // popups with the same name keep their server order, and only index 0 is ever used.
        for (e in popups) {
            if (e.name == "newUsers") {
                newerUserList.add(e)
            }
            if (e.name == "onlyBuyPhonics") {
                onlyBuyPhonicsUserList.add(e)
            }
            if (e.name == "onlyBuyAix") {
                onlyBuyAixUserList.add(e)
            }
            if (e.name == "bothAixPhonics") {
                bothAixPhonicsUserList.add(e)
            }
        }
        SproutLog.d("HomePopupUtils", "newUserPopupList = $newerUserList")
        SproutLog.d("HomePopupUtils", "onlyBuyPhonicsPopupList = $onlyBuyPhonicsUserList")
        SproutLog.d("HomePopupUtils", "onlyBuyAixPopupList = $onlyBuyAixUserList")
        SproutLog.d("HomePopupUtils", "bothAixPhonicsPopupList = $bothAixPhonicsUserList")
        // For each known state, the first popup of the matching list is downloaded only if the
        // list is not empty and the matching HomePopupUtils check agrees; otherwise the update
        // check runs. Any other purchase state does nothing, not even the update check.
        when (GuideDialogManage.purchaseState) {
            CoursePurchaseState.NEW_USERS -> {
                SproutLog.d("HomePopupUtils", "never pay user")
                val showNewUserPopup = HomePopupUtils.shouldShowNewUserDialog(requireContext())
                if (newerUserList.isNotEmpty() && showNewUserPopup) {
                    SproutLog.d("HomePopupUtils", "showNewUserPopup = $showNewUserPopup")
                    HomePopupUtils.downLoadImage(requireContext(), newerUserList[0])
                } else {
                    SproutLog.d("HomePopupUtils", "showUpdateAlert")
                    HomePopupUtils.checkStoragePermissionAndUpdate(requireContext())
                }
            }
            CoursePurchaseState.ONLY_BUY_PHONICS -> {
                SproutLog.d("HomePopupUtils", "Only Buy Phonics User")
                // The isNotEmpty test short-circuits, so the check is never called with
                // onlyBuyPhonicsUserList[0] on an empty list. For example, popups named "newUsers"
                // and "onlyBuyPhonics" in state ONLY_BUY_PHONICS lead to the "onlyBuyPhonics" one
                // being checked.
                val showOnlyBuyAixPopup = onlyBuyPhonicsUserList.isNotEmpty() && HomePopupUtils.shouldShowOnlyBuyAixDialog(requireContext(), onlyBuyPhonicsUserList[0])
                if (onlyBuyPhonicsUserList.isNotEmpty() && showOnlyBuyAixPopup) {
                    SproutLog.d("HomePopupUtils", "showOnlyBuyPhonicsUserPopup = $showOnlyBuyAixPopup")
                    HomePopupUtils.downLoadImage(requireContext(), onlyBuyPhonicsUserList[0])
                } else {
                    SproutLog.d("HomePopupUtils", "showUpdateAlert")
                    HomePopupUtils.checkStoragePermissionAndUpdate(requireContext())
                }
            }
            CoursePurchaseState.ONLY_BUY_AIX -> {
                SproutLog.d("HomePopupUtils", "Only Buy Aix User")
                // The same short-circuit guards the index into onlyBuyAixUserList.
                val showOnlyBuyPhonicsPopup = onlyBuyAixUserList.isNotEmpty() && HomePopupUtils.shouldShowOnlyBuyPhonicsDialog(requireContext(), onlyBuyAixUserList[0])
                if (onlyBuyAixUserList.isNotEmpty() && showOnlyBuyPhonicsPopup) {
                    SproutLog.d("HomePopupUtils", "showOnlyBuyAixUserPopup = $showOnlyBuyPhonicsPopup")
                    HomePopupUtils.downLoadImage(requireContext(), onlyBuyAixUserList[0])
                } else {
                    SproutLog.d("HomePopupUtils", "showUpdateAlert")
                    HomePopupUtils.checkStoragePermissionAndUpdate(requireContext())
                }
            }
            CoursePurchaseState.BOTH_AIX_PHONICS -> {
                SproutLog.d("HomePopupUtils", "Both Phonics Aix User")
                // The same short-circuit guards the index into bothAixPhonicsUserList.
                val showBothAixPhonicsPopup = bothAixPhonicsUserList.isNotEmpty() && HomePopupUtils.shouldShowBothAixPhonicsDialog(requireContext(), bothAixPhonicsUserList[0])
                if (bothAixPhonicsUserList.isNotEmpty() && showBothAixPhonicsPopup) {
                    SproutLog.d("HomePopupUtils", "showBothPhonicsAixUserPopup = $showBothAixPhonicsPopup")
                    HomePopupUtils.downLoadImage(requireContext(), bothAixPhonicsUserList[0])
                } else {
                    SproutLog.d("HomePopupUtils", "showUpdateAlert")
                    HomePopupUtils.checkStoragePermissionAndUpdate(requireContext())
                }
            }
            else -> {
            }
        }
    }


    /**
     * Holds the last guide built, so that onResume can forward to it.
     */
    private var guideView: GuideView? = null

    /**
     * Registers a change listener on GuideViewHelper. When the helper reports changed attributes
     * and a banner position is known, the guide is queued as a NewerGuide dialog for this tab and
     * built once the queue reaches it.
     */
    private fun initGuideView(identifier: DMPManager.WrapIdentifier<HomeGuideModel>) {
        val guideHelpListener = object : GuideViewChangeListener {
            // The guides argument is not read; the banner position comes from
            // GuideViewHelper.bannerAttr.
            override fun onAttrsChanged(guides: java.util.ArrayList<GuideViewAttr>) {
                val bannerAttr = GuideViewHelper.bannerAttr
                if (bannerAttr != null) {
                    // destroy is called before the guide is queued, after the banner position has
                    // been read into a local value.
                    GuideViewHelper.destroy()
                    MainDialogManager.showInQueue(mainTab, DialogType.NewerGuide) { manager, source ->
                        viewModel.enableBannerScroll(false)
                        val newGuideView = GuideView(requireContext())
                        newGuideView.setOnCustomClickListener(object : OnCustomClickListener {
                            override fun onCustomClick(targetUrl: String) {
                                SproutLog.d("HomeFragment", "onFreeFeelClick targetUrl:$targetUrl")
                                // The button's URL is passed to the view model together with the
                                // DMP identifier the guide came from.
                                viewModel.onBannerButtonClick(identifier, targetUrl)
                            }
                        })
                        newGuideView.setOnGuideProgressListener(object : OnGuideProgressListener {
                            override fun onFinish() {
                                SproutLog.d("GuideView", "onFinish")
                                manager.onDialogDismiss()
                                viewModel.enableBannerScroll(true)
                                GuideViewHelper.destroy()
                            }
                        })

                        // Takes the first guide whose type maps to TYPE_BANNER; if there is none,
                        // or the DMP data is null, no items are set.
                        val bannerData = identifier.data?.guides?.firstOrNull { GuideViewHelper
                                .toGuideType(it.type) == GuideType.TYPE_BANNER }
                        bannerData?.also { newbieGuide ->
                            val guideItems = arrayListOf<GuideViewItem>()
                            val guideViewItem = GuideViewItem(
                                    newbieGuide,
                                    GuideType.TYPE_BANNER, bannerAttr)
                            guideItems.add(guideViewItem)
                            newGuideView.setItems(guideItems, identifier.identifiers)
                        }
                        // When no item gave the view an attribute, the queue is released at once,
                        // so later dialogs are not blocked by a guide that never appears.
                        if (newGuideView.hasGuideAttr()) {
                            newGuideView.startGuide()
                        } else {
                            manager.onDialogDismiss()
                        }
                        // Stored even when the guide did not start.
                        guideView = newGuideView
                    }
                }
            }
        }
        GuideViewHelper.setChangeListener(guideHelpListener)
    }

    private fun initView() {
        // Both listeners only report to the view model; any navigation comes back later as a side
        // effect.
        clv_home_tab.setOnRefreshClickListener {
            viewModel.onRefreshClick()
        }
        iv_home_scan.setOnClickListener() {
            // The click is tracked before the view model is told about it.
            UmsHelper
                    .trackAction(
                            "click_scan",
                            mapOf(
                                    "category" to "home",
                                    "page_name" to "course"
                            )
                    )
            viewModel.onJumpScanClick()
        }
    }

    private fun startScan() {
        // Nothing happens if the fragment has no activity.
        activity?.also { activity ->
            PermissionHelper.requestPermission(activity, 400, kotlin.arrayOf(Manifest.permission.CAMERA),
                    object : PermissionHelper.CallBack {
                        override fun onAllGranted() {
                            // Opens the scanner only when every requested permission, here just
                            // CAMERA, is granted.
                            ScannerActivity.start(activity = activity, isCallBackToWeb = false)
                        }

                        override fun onPermissionsResult(permissions: Array<PermissionHelper.PermissionResult>) {
                            // Index 0 is the only permission requested. notAsk means the system
                            // will not ask again, so the user is offered the app's settings page;
                            // a plain denial without notAsk shows nothing.
                            if (permissions[0].notAsk) {
                                // The dialog is not cancelable, so it closes only through one of
                                // its two buttons.
                                val canNotScanCardDialog = AlertDialog.Builder(activity)
                                        .setTitle(activity.getString(R.string.can_not_scan_card))
                                        .setMessage(activity.getString(R.string.can_not_scan_hint))
                                        .setPositiveButton(activity.getString(R.string.go_for_setup)) { dialog, which ->
                                            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri
                                                    .parse("package:" + activity.packageName))
                                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                                            // NEW_TASK opens the system settings page in its own
                                            // task, separate from the app's back stack.
                                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                            activity.startActivity(intent)
                                            dialog.dismiss()
                                        }
                                        .setNegativeButton(activity.getString(R.string.give_up)) { dialog, which ->
                                            dialog.dismiss()
                                        }
                                        .setCancelable(false)
                                        .create()
                                canNotScanCardDialog.showDialog()
                            }
                        }
                    })
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwards resume to the last guide built, if there is one.
        guideView?.onResume()
    }

    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        super.onVisibilityChanged(isVisibleToUser)
        // Updates the shared companion flag, so isUserVisible reflects the most recent visibility
        // change of any instance.
        userVisible = isVisibleToUser
    }

    override fun onDetach() {
        super.onDetach()
        // Besides the calls made when a guide is queued and when it finishes, the helper is also
        // torn down here when the fragment detaches.
        GuideViewHelper.destroy()
    }

}
