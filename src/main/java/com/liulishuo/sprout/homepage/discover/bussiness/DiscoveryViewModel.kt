/*
 * Keeps the discovery page's screen state and turns user actions into navigation and tracking side
 * effects, all through Orbit MVI intents. A load moves the state to Loading, or marks an existing
 * Success as loading, then reads the banner, the extension lessons, the daily-reader badge flag
 * and the user's package, and replaces the state with a new Success. Clicks post a navigation side
 * effect first and then a tracking intent. Most "show" events go through whenOnSuccess, which
 * drops them unless the page holds a Success that is neither refreshing nor cached.
 */
package com.liulishuo.sprout.homepage.discover.bussiness

import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.homepage.datasource.IUserPackageRepository
import com.liulishuo.sprout.homepage.datasource.UserPackageRepository
import com.liulishuo.sprout.homepage.discover.datasource.DiscoveryRepository
import com.liulishuo.sprout.homepage.discover.datasource.IDiscoveryRepository
import com.liulishuo.sprout.homepage.discover.ui.IExtensionViewModel
import com.liulishuo.sprout.mvi.BaseViewModel
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.mvi.isCache
import com.liulishuo.sprout.sensorsdata.event.SensorsPositionEvent
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.view.bannerview.model.BannerContent
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.postSideEffect
import org.orbitmvi.orbit.syntax.simple.reduce
import java.text.SimpleDateFormat
import java.util.Date

class DiscoveryViewModel(
        private val discoveryRepository: IDiscoveryRepository = DiscoveryRepository,
        private val userPackageRepository: IUserPackageRepository = UserPackageRepository
) : BaseViewModel(), IExtensionViewModel {

    override fun onCreate() {
        super.onCreate()
        // Each creation posts exactly one of the two side effects: the VIP guide, whose flag is
        // then dismissed in the repository, or the dialog-data fetch.
        intent {
            if (discoveryRepository.shouldShowVipGuide()) {
                postSideEffect(DiscoverySideEffect.ShowVipGuide)
                discoveryRepository.dismissVipGuide()
            } else {
                postSideEffect(DiscoverySideEffect.FetchDialogData)
            }
        }
    }

    fun loadData(silenceFetch: Boolean) = intent {

        // A first load that is still running blocks every later call, whether silent or not.
        if (state is DiscoveryPageState.Loading) {
            return@intent
        }

        // During a refresh over shown data, only silent fetches are dropped. For example,
        // Success(isLoading = true) with silenceFetch = false passes and starts another load.
        if (state is DiscoveryPageState.Success && (state as DiscoveryPageState.Success).isLoading && silenceFetch) {
            return@intent
        }

        // Data already on screen stays visible with a loading flag; with no data yet, the page
        // switches to the plain Loading state.
        reduce {
            if ((state is DiscoveryPageState.Success)) {
                (state as DiscoveryPageState.Success).copy(isLoading = true)
            } else {
                DiscoveryPageState.Loading
            }
        }
        // Gives the month and the day as two digits each, joined by a dot, then the abbreviated
        // weekday in the device's default locale.
        val dailyWordDate = SimpleDateFormat("MM.dd E").format(Date())
        val up = userPackageRepository.getPackage(forceRefresh = false)
        // True when there is no package, the package has no extension course, or isValid() returns
        // false.
        val showVipRemind = up?.extensionCourse?.isValid() != true
        val bannerData = discoveryRepository.getBanner()
        val extensionLessonList = discoveryRepository.getExtensionLessonList()
        val showDailyReaderNew = discoveryRepository.shouldShowDailyReaderNew()

        // Builds a new Success instead of copying the old one, so isLoading and any other field
        // not passed here take their defaults.
        reduce {
            DiscoveryPageState.Success(
                    bannerData = bannerData,
                    extensionLessonList = extensionLessonList,
                    dailyWordDate = dailyWordDate,
                    showVipRemind = showVipRemind,
                    showDailyReaderNew = showDailyReaderNew)
        }
    }

    /**
     * The first load, once the fragment starts collecting: a full load, like a refresh.
     */
    override fun loadPageData() = loadData(false)

    /**
     * Refresh is the same full, non-silent load as the first one.
     */
    override fun refresh() = loadData(false)

    /**
     * Opens the detail route with the lesson's id and title; position 1012 is also used by
     * onExtensionListShow.
     */
    override fun onLessonClick(model: ItemModel.ExtensionLesson) = intent {
        postSideEffect(
                CommonSideEffect.NavigateToPageRouter(
                        "/DiscoverPage/Detail",
                        mapOf("id" to model.id, "title" to model.title)))
        trackClick("1012", "ExplorePageClick")
    }

    fun onVipRemindClick() = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter(SproutAppConfig.Route.getVipPresaleUrl() + "?channel_key=extension_tab_unlock"))
        trackClick("1058", "ExplorePageClick")
    }

    fun onDailyWordClick() = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter("/LingoKids/DailyWord/Detail"))
        trackClick("1011", "ExplorePageClick")
    }

    fun onDailyReaderClick() = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter("/HomePage/DailyReadMore"))
        trackClick("1060", "ExplorePageClick")
        // Navigation and click tracking above happen anyway; only clearing the "new" badge needs a
        // Success state that still shows it.
        if (!(state is DiscoveryPageState.Success) || !(state as DiscoveryPageState.Success).showDailyReaderNew) {
            return@intent
        }
        discoveryRepository.dismissDailyReaderNew()
        // The state is checked again inside reduce, because it may have changed since the check
        // above; if it is no longer a Success, it is kept as it is.
        reduce {
            if ((state is DiscoveryPageState.Success)) {
                (state as DiscoveryPageState.Success).copy(showDailyReaderNew = false)
            } else {
                state
            }
        }
    }

    fun onLeoFMClick() = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter("/HomePage/LeoFMMore"))
        trackClick("1043", "ExplorePageClick")
    }

    fun onGoodNightClick() = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter("/GoodNightStory/List"))
        trackClick("1020", "ExplorePageClick")
    }

    fun onDailySongClick() = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter("/LingoKids/SongGallery"))
        trackClick("1061", "ExplorePageClick")
    }

    /**
     * The Diva identifiers come from the banner data in the current state, while the URI comes
     * from the shown banner. The event is skipped during a refresh or while the state is cached.
     */
    fun onBannerShow(bannerContent: BannerContent) = whenOnSuccess(ignoreLoading = true, ignoreCache = true) { bannerData ->
        trackShow("10095",
                "ExplorePageSourceShow",
                bannerData.bannerData?.identifiers?.diva_box_id,
                bannerData.bannerData?.identifiers?.diva_strategy_id,
                bannerData.bannerData?.identifiers?.diva_resource_id,
                bannerContent.targetUrl
        )
    }

    fun onBannerClick(bannerContent: BannerContent) = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter(bannerContent.targetUrl))
        // A click needs only a Success state: with both flags false, it is tracked even during a
        // refresh or from cached data. The tracking runs as its own nested intent after navigation
        // is posted.
        whenOnSuccess(ignoreLoading = false, ignoreCache = false) { bannerData ->
            trackClick("10095",
                    "ExplorePageClick",
                    bannerData.bannerData?.identifiers?.diva_box_id,
                    bannerData.bannerData?.identifiers?.diva_strategy_id,
                    bannerData.bannerData?.identifiers?.diva_resource_id,
                    bannerContent.targetUrl
            )
        }
    }

    fun onDailyWordShow() = whenOnSuccess(ignoreLoading = true, ignoreCache = true) {
        trackShow("1011", "ExplorePageSourceShow")
    }

    fun onDailyReaderShow() = whenOnSuccess(ignoreLoading = true, ignoreCache = true) {
        trackShow("1060", "ExplorePageSourceShow")
    }

    fun onDailySongShow() = whenOnSuccess(ignoreLoading = true, ignoreCache = true) {
        trackShow("1061", "ExplorePageSourceShow")
    }

    fun onLeoFMShow() = whenOnSuccess(ignoreLoading = true, ignoreCache = true) {
        trackShow("1043", "ExplorePageSourceShow")
    }

    fun onVipRemindShow() = whenOnSuccess(ignoreLoading = true, ignoreCache = true) {
        trackShow("1058", "ExplorePageSourceShow")
    }

    fun onExtensionListShow() = whenOnSuccess(ignoreLoading = true, ignoreCache = true) {
        trackShow("1012", "ExplorePageSourceShow")
    }

    fun onExtensionMoreShow() = whenOnSuccess(ignoreLoading = true, ignoreCache = true) {
        trackShow("1013", "ExplorePageSourceShow")
    }

    fun onExtensionMoreClick() = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter("/DiscoverPage/ExtensionCourseList"))
        trackClick("1013", "ExplorePageClick")
    }

    /**
     * Not gated by whenOnSuccess, so the popup is tracked whatever the page state is.
     */
    fun onVipPopupWindowShow() {
        trackShow("default", "VipPopupWindowShow")
    }

    /**
     * Goes through trackShow with the click event name; "try" and "exit" fill the position field.
     */
    fun onVipPopupWindowClick(isTry: Boolean) {
        if (isTry)
            trackShow("try", "VipPopupWindowClick")
        else
            trackShow("exit", "VipPopupWindowClick")
    }

    fun onVipCenterClick() = intent {
        postSideEffect(CommonSideEffect.NavigateToPageRouter(SproutAppConfig.Route.getVipCenterUrl()))
        trackClick("1059", "ExplorePageClick")
    }

    fun onVipCenterShow() = whenOnSuccess(ignoreLoading = true, ignoreCache = true) {
        trackShow("1059", "ExplorePageSourceShow")
    }

    /**
     * Each optional field is passed to its setter as given, nulls included. The event is posted
     * from a separate intent, so callers inside an intent do not wait for it.
     */
    private fun trackShow(
            position: String,
            name: String = "ExplorePageSourceShow",
            boxId: String? = null,
            strategyId: String? = null,
            resourceId: String? = null,
            uri: String? = null) = intent {
        postSideEffect(CommonSideEffect.Track.SensorPosition(
                SensorsPositionEvent(name)
                        .setPosition(position)
                        .setBoxId(boxId)
                        .setStrategyId(strategyId)
                        .setResourceId(resourceId)
                        .setUri(uri))
        )
    }

    /**
     * Same as trackShow except for the default event name; both build the same
     * SensorsPositionEvent side effect.
     */
    private fun trackClick(
            position: String,
            name: String = "ExplorePageClick",
            boxId: String? = null,
            strategyId: String? = null,
            resourceId: String? = null,
            uri: String? = null) = intent {
        postSideEffect(CommonSideEffect.Track.SensorPosition(
                SensorsPositionEvent(name)
                        .setPosition(position)
                        .setBoxId(boxId)
                        .setStrategyId(strategyId)
                        .setResourceId(resourceId)
                        .setUri(uri))
        )
    }

    private fun whenOnSuccess(ignoreLoading: Boolean = true, ignoreCache: Boolean = true, block: (DiscoveryPageState.Success) -> Unit) = intent {
        // Reads the state once into a local, so the smart cast to Success holds for the checks and
        // the block.
        val currentState = state
        // ignoreLoading = true skips the block while isLoading is true, and ignoreCache = true
        // skips it for a cached state. With both false, the block runs for any Success.
        if (currentState is DiscoveryPageState.Success &&
                (!ignoreLoading || !currentState.isLoading) &&
                (!ignoreCache || !currentState.isCache)
        ) {
            block(currentState)
        }
    }
}
