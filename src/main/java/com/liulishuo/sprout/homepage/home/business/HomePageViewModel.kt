/*
 * Drives the home page through an Orbit container: loading fetches the card list and, in a
 * separate intent, a chain of popups, while the click and show handlers turn user actions into
 * navigation or tracking side effects. requestHomeData moves state from Loading, or from a Success
 * that is reloading, to a Success holding the assembled list. Several handlers act only while
 * state is Success. requestHomeDialog posts its dialogs in a fixed order with one-second pauses
 * between them, and sets GuideDialogManage.purchaseState before the home dialog goes out.
 */
package com.liulishuo.sprout.homepage.home.business

import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.flutter.utils.CoursePurchaseState
import com.liulishuo.sprout.flutter.utils.GuideDialogManage
import com.liulishuo.sprout.homepage.HomeCourseEntryModel
import com.liulishuo.sprout.homepage.HomeTailLogoModel
import com.liulishuo.sprout.homepage.base.datasource.CommonDialogRepository
import com.liulishuo.sprout.homepage.base.datasource.ICommonDialogRepository
import com.liulishuo.sprout.homepage.datasource.IUserPackageRepository
import com.liulishuo.sprout.homepage.datasource.UserPackageRepository
import com.liulishuo.sprout.homepage.datasource.getBuyType
import com.liulishuo.sprout.homepage.home.datasource.HomePageRepository
import com.liulishuo.sprout.homepage.home.datasource.IHomePageRepository
import com.liulishuo.sprout.homepage.home.guide.HomeGuideModel
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.mvi.BaseViewModel
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.mvi.PageState
import com.liulishuo.sprout.mvi.SideEffect
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.sensorsdata.event.SensorsDevaEvent
import com.liulishuo.sprout.sensorsdata.event.SensorsPositionEvent
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.postSideEffect
import org.orbitmvi.orbit.syntax.simple.reduce

/**
 * isNewUser decides whether the newcomer guide is requested, and mainTab selects which common
 * dialog is fetched; the repositories default to their shared implementations.
 */
class HomePageViewModel(
    private val isNewUser: Boolean,
    private val mainTab: MainTab,
    private val repository: IHomePageRepository = HomePageRepository(),
    private val userPackageRepository: IUserPackageRepository = UserPackageRepository,
    private val commonDialogRepository: ICommonDialogRepository = CommonDialogRepository
) : BaseViewModel(), ContainerHost<PageState, SideEffect> {

    /**
     * Each call below starts its own intent, so the dialog chain runs separately from the data
     * request.
     */
    override fun loadPageData() {
        intent {
            requestHomeData()
            requestHomeDialog()
        }
    }

    fun requestHomeData(isSilent: Boolean = false) = intent {
        coroutineScope {
            // A request made while state is Loading is dropped. A silent request is dropped while
            // a Success is already reloading, but a non-silent one goes ahead. Any other state
            // falls through and loads.
            when (val currentState = state) {
                is HomePageState.Loading -> {
                    return@coroutineScope
                }
                is HomePageState.Success -> {
                    if (currentState.isLoading && isSilent) {
                        return@coroutineScope
                    }
                }
            }
            // An existing Success keeps its list on screen and only gains isLoading = true; any
            // other state is replaced by Loading.
            reduce {
                if (state is HomePageState.Success) {
                    (state as HomePageState.Success).copy(isLoading = true)
                } else {
                    HomePageState.Loading
                }
            }
            // The package must be known first because the banner request depends on its buy type.
            // The banner and the base list are then fetched concurrently and both awaited.
            val userPackage = userPackageRepository.getRequiredPackage(true)
            val banner = async { repository.getHomeBanner(userPackage.getBuyType()) }
            val base = async { repository.getHomeBaseList() }
            val bannerModel = banner.await()
            val card = base.await()
            // The list is ordered as banner, course entry, the base cards, then the tail logo, for
            // example one banner plus three cards gives six items. card.data must be non-null
            // here. The whole card result is kept as cardDmpModel for exposure tracking.
            reduce {
                HomePageState.Success(
                    listOf(
                        bannerModel,
                        HomeCourseEntryModel(userPackage, SproutAppConfig.getConfigText("joinClassText")),
                        *card.data!!.toTypedArray(),
                        HomeTailLogoModel
                    ),
                    cardDmpModel = card
                )
            }
        }
    }

    private fun requestHomeDialog() = intent {
        // For new users the guide is posted first, followed by a one-second pause before the home
        // dialog.
        if (isNewUser) {
            val model = repository.getHomeGuide()
            if (model != null) {
                SproutLog.d(TAG, "requestHomeData success:$model")
                postSideEffect(HomePageSideEffect.NavigateToShowNewerGuide(model))
                delay(1000L)
            }
        }
        val data = repository.getHomeDialog()
        // Purchase state is computed only when popups exist and a package is returned. For
        // example, phonics set with aix null gives ONLY_BUY_PHONICS, and both set gives
        // BOTH_AIX_PHONICS.
        if (data.homePopups != null) {
            val currentPackage = userPackageRepository.getPackage(false)
            if (currentPackage != null) {
                val result = when {
                    currentPackage.phonics == null && currentPackage.aix == null -> {
                        CoursePurchaseState.NEW_USERS
                    }
                    currentPackage.phonics != null && currentPackage.aix == null -> {
                        CoursePurchaseState.ONLY_BUY_PHONICS
                    }
                    currentPackage.phonics == null && currentPackage.aix != null -> {
                        CoursePurchaseState.ONLY_BUY_AIX
                    }
                    else -> {
                        CoursePurchaseState.BOTH_AIX_PHONICS
                    }
                }
                GuideDialogManage.purchaseState = result
            }
        }
        // The home dialog side effect is posted even when homePopups is null.
        postSideEffect(HomePageSideEffect.NavigateToShowHomeDialog(data))
        delay(1000L)
        // After another pause, the common dialog for mainTab is shown only if the repository
        // returns one.
        val commonDialog = commonDialogRepository.getCommonDialogData(mainTab)
        if (commonDialog != null) {
            postSideEffect(HomePageSideEffect.NavigateToShowCommonDialog(commonDialog))
        }
    }

    fun onCourseIntroClick() = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter(SproutAppConfig.Route.getClassGuideUrl()))
    }

    /**
     * Exposure of the join-class entry is tracked at position 1008, with the same URL that
     * onJoinClassClick navigates to.
     */
    fun onJoinClassShow() = intent {
        postSideEffect(
            CommonSideEffect.Track.SensorPosition(
                SensorsPositionEvent("LearningPageSourceShow")
                    .setPosition("1008")
                    .setUri(SproutAppConfig.Route.getJoinClassUrl())
            )
        )
    }

    fun onJoinClassClick() = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter(SproutAppConfig.Route.getJoinClassUrl()))
    }

    /**
     * Navigation and click tracking use the same URL, posted in that order.
     */
    fun onClassGuideClick() = intent {
        val targetUrl = SproutAppConfig.Route.getHowStudyUrl()
        postSideEffect(CommonSideEffect.NavigateToPageRouter(targetUrl))
        postSideEffect(
            CommonSideEffect.Track.SensorPosition(
                SensorsPositionEvent("HomePageClick")
                    .setPosition("1054")
                    .setUri(targetUrl)
            )
        )
    }

    fun onCardItemClick(targetUrl: String) = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter(targetUrl))
    }

    /**
     * Exposure is tracked only in Success, tagged with the identifiers of the stored card result.
     * A null cardDmpModel passes null identifiers.
     */
    fun onCardItemShow(targetUrl: String) =
        intent {
            when (val currentState = state) {
                is HomePageState.Success -> {
                    val wrapDMPInfo = currentState.cardDmpModel
                    postSideEffect(
                        CommonSideEffect.Track.SensorDeva(
                            SensorsDevaEvent("LearningPageSourceShow")
                                .setIdentifiers(wrapDMPInfo?.identifiers)
                                .setUri(targetUrl)
                        )
                    )
                }
                else -> {

                }
            }
        }

    fun onJumpScanClick() = intent {
        postSideEffect(HomePageSideEffect.NavigateToJumpScan)
    }

    fun onRefreshClick() = intent {
        postSideEffect(HomePageSideEffect.NavigateToRefresh)
    }

    /**
     * Outside Success, neither navigation nor tracking happens. The click event is tracked
     * directly through SensorsEventHelper rather than as a side effect.
     */
    fun onBannerButtonClick(wrapIdentifier: DMPManager.WrapIdentifier<HomeGuideModel>, targetUrl: String) =
        intent {
            SproutLog.i("GuideView", "guide view clicked，targetUrl = $targetUrl")
            when (state) {
                is HomePageState.Success -> {
                    postSideEffect(CommonSideEffect.NavigateToPageRouter(targetUrl))
                    SensorsEventHelper
                        .createSensorsDevaEvent("LearningPageClick")
                        .setIdentifiers(wrapIdentifier.identifiers)
                        .setUri(targetUrl)
                        .track()
                }
            }
        }

    /**
     * Outside Success the reducer returns the current state, so the flag is silently ignored until
     * data has loaded.
     */
    fun enableBannerScroll(isBannerAuto: Boolean) {
        intent {
            reduce {
                when (val currentState = state) {
                    is HomePageState.Success -> {
                        currentState.copy(enableBannerAutoScroll = isBannerAuto)
                    }
                    else -> {
                        state
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Log tag used by requestHomeDialog.
         */
        private const val TAG = "HomePageViewModel"
    }
}
