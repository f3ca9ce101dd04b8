/*
 * Home-screen data for the main page (new-user guide, banner, course card list and popup dialog)
 * is fetched here, and callback- and Rx-based sources are turned into suspend functions with
 * suspendCoroutine. Each method starts one remote request and resumes its continuation once, from
 * that request's success or error callback. The banner and the dialog go through the A/B client:
 * two OnABChoiceCallBack objects named "origin" and "v2" are passed to
 * abTestClient.create(...).doIt(), and the resolveValue of the chosen one starts the request that
 * resumes the coroutine. Guide and dialog failures turn into null or an empty HomeDialogData,
 * while banner and card-list failures are thrown to the caller.
 */
package com.liulishuo.sprout.homepage.home.datasource

import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.sprout.UserExtra
import com.liulishuo.sprout.abtest.abtestbase.OnABChoiceCallBack
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.flutter.HomePopupUtils
import com.liulishuo.sprout.homepage.HomeBannerModel
import com.liulishuo.sprout.homepage.HomeBaseModel
import com.liulishuo.sprout.homepage.HomeCardModel
import com.liulishuo.sprout.homepage.HomeCardTitleModel
import com.liulishuo.sprout.homepage.HomeDialogData
import com.liulishuo.sprout.homepage.HomeViewType
import com.liulishuo.sprout.homepage.home.guide.HomeGuideModel
import com.liulishuo.sprout.homepage.home.homeBanner.HomeBannerApi
import com.liulishuo.sprout.homepage.home.model.DmpCourseGuideModel
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.view.bannerview.model.BannerContent
import com.liulishuo.sprout.view.bannerview.model.BannerData
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Only the origin branch of getHomeDialog uses homePageApi. The banner origin branch builds its
 * own HomeBannerApi service on every call.
 */
class HomePageRepository(
    private val homePageApi: CommonApi = Api.createService(CommonApi::class.java)
) : IHomePageRepository {

    companion object {
        private const val TAG = "HomePageRepository"
        private const val BANNER_AB_KEY = "home_banner_20200331"
        private const val HOME_DIALOG_AB_KEY = "sprout_home_dialog_20200413"
        /**
         * Each box id is passed to getRemoteResource as a single-element list. Every success
         * handler then reads only index 0 of the result and index 0 of its contents.
         */
        private const val BANNER_DMP_BOX_ID = 10072
        private const val COURSE_CARD_BOX_ID = 10110
        private const val NEWER_GUIDE_BOX_ID = 10139
        private const val HOME_DIALOG_BOX_ID = 10077

        /**
         * ORIGIN_CHOICE is both the name of one A/B callback and the default choice passed to
         * abTestClient.create.
         */
        const val ORIGIN_CHOICE = "origin"
        const val V2_CHOICE = "v2"
        private const val pageName = "MainPage"
        /**
         * This lives in the companion, so all instances share it. Each banner branch sets it
         * before starting its request and reads it back when building its HomeBannerModel.
         * getHomeDialog never writes it.
         */
        private var abType = ""
    }

    /**
     * This never throws. It resumes with the parsed guide plus the identifiers of the first
     * content, or with null when parsing gives null, when any step throws, or when the request
     * fails.
     */
    override suspend fun getHomeGuide(): DMPManager.WrapIdentifier<HomeGuideModel>? =
        suspendCoroutine { continuation ->
            DMPManager.getRemoteResource(
                listOf(NEWER_GUIDE_BOX_ID),
                pageName,
                callback = object : DMPDataCallback {
                    override fun onSuccess(
                        resourceData: DMPManager.DMPResourceData?,
                        result: SuccessResult
                    ) {
                        try {
                            // The log line dereferences resourceData!! first, so a null
                            // resourceData or an empty list throws here, is caught below and
                            // resumes with null. After this line Kotlin treats resourceData as
                            // non-null.
                            SproutLog.d("homeGuideData", "content:${(resourceData!!.get(0)).contents.get(0)}")
                            (resourceData.get(0)).contents.get(0).let {
                                val homeGuideModel =
                                    JsonHelper.fromJson<HomeGuideModel>(it.resourceContent, HomeGuideModel::class.java)
                                if (homeGuideModel != null) {
                                    continuation.resume(DMPManager.WrapIdentifier(homeGuideModel, it.identifiers))
                                } else {
                                    SproutLog.d("homeGuideData", "content:null")
                                    continuation.resume(null)
                                }
                            }
                        } catch (e: Exception) {
                            SproutLog.e("homeGuideData", "error", e)
                            continuation.resume(null)
                        }

                    }

                    // A failed request is not thrown. The caller gets null, the same result as an
                    // unparseable guide.
                    override fun onError(errorResult: ErrorResult) {
                        SproutLog.e("homeGuideData", "errorResult:${errorResult.msg}")
                        continuation.resume(null)
                    }
                })
        }

    /**
     * position is sent as roleDimension in the origin branch and stored in the returned model by
     * both branches. An empty result or an error resumes with an exception, so the caller must
     * catch it.
     */
    override suspend fun getHomeBanner(position: Int): HomeBannerModel = suspendCoroutine {
        val origin = object : OnABChoiceCallBack(ORIGIN_CHOICE) {
            override fun resolveValue() {
                abType = ORIGIN_CHOICE
                SproutLog.d(TAG, "getBannerData onChoice = ${getName()}")
                val list = mutableListOf<BannerContent>()
                // The request runs on the io scheduler and is observed on the ui scheduler, so the
                // rows are mapped and the coroutine is resumed from the ui thread.
                Api.createService(HomeBannerApi::class.java)
                    .getHomeBanner(roleDimension = position)
                    .subscribeOn(AppSchedulerProvider().io())
                    .observeOn(AppSchedulerProvider().ui())
                    .subscribe({ banner ->
                        var bannerContent: BannerContent
                        // Every row becomes one BannerContent in row order, with zeros and an
                        // empty string in the positions that the rows don't supply.
                        for (data in banner.rows) {
                            bannerContent = BannerContent(
                                data.pictureURL,
                                data.largePictureURL,
                                0,
                                0,
                                data.jumpURL,
                                "",
                                data.priority
                            )
                            list.add(bannerContent)
                        }
                        SproutLog.d(TAG, "requestYYBannerData $banner")
                        // A response with zero rows is turned into an exception, so the caller
                        // never gets a banner model with no items.
                        if (list.isEmpty()) {
                            SproutLog.d(TAG, "requestYYBannerData banner is empty")
                            it.resumeWithException(Exception("requestYYBannerData banner is empty"))
                        } else {
                            it.resume(HomeBannerModel(position, abType, list))
                        }
                    }, { throwable ->
                        SproutLog.e(TAG, "requestYYBannerData error", throwable)
                        it.resumeWithException(throwable)
                    })
            }
        }

        val v2 = object : OnABChoiceCallBack(V2_CHOICE) {
            override fun resolveValue() {
                abType = V2_CHOICE
                SproutLog.d(TAG, "getBannerData onChoice = ${getName()}")
                DMPManager.getRemoteResource(
                    listOf(BANNER_DMP_BOX_ID),
                    pageName,
                    callback = object : DMPDataCallback {
                        override fun onSuccess(
                            resourceData: DMPManager.DMPResourceData?,
                            result: SuccessResult
                        ) {
                            try {
                                // Only the first content of the first box is parsed. A null
                                // resourceData or an empty list throws here and is rethrown
                                // through the catch below.
                                val bannerData = JsonHelper.fromJson<BannerData>(
                                    resourceData!![0].contents[0].resourceContent,
                                    BannerData::class.java
                                )
                                // The safe call makes this true for a null bannerData as well as
                                // for null or empty carousels, so bannerData!! in the else branch
                                // cannot fail.
                                if (bannerData?.carousels.isNullOrEmpty()) {
                                    SproutLog.d(TAG, "requestBannerData is empty")
                                    it.resumeWithException(Exception("requestBannerData is empty"))
                                } else {
                                    // Unlike the origin branch, the model also carries the raw
                                    // resourceData along with the carousels.
                                    it.resume(
                                        HomeBannerModel(
                                            position, abType,
                                            bannerData!!.carousels, resourceData
                                        )
                                    )
                                }
                            } catch (e: Exception) {
                                SproutLog.e(TAG, "requestBannerData error", e)
                                it.resumeWithException(e)
                            }
                        }

                        override fun onError(errorResult: ErrorResult) {
                            SproutLog.d(TAG, "requestBannerData error:${errorResult.msg}")
                            it.resumeWithException(Exception(errorResult.msg))
                        }
                    })
            }
        }
        // The coroutine stays suspended until the resolveValue of the chosen callback resumes it.
        // If neither callback runs, the continuation is never resumed.
        UserExtra.abTestClient.create(
            BANNER_AB_KEY, ORIGIN_CHOICE, arrayOf(origin, v2), true
        ).doIt()
    }


    /**
     * The first content's modules are flattened into one list: each module adds a title item
     * followed by one item per card. For example, modules with 3 cards and 1 card give 6 items:
     * title, card, card, card, title, card. The first content's identifier is attached to every
     * card and to the wrapper.
     */
    override suspend fun getHomeBaseList(): DMPManager.WrapIdentifier<List<HomeBaseModel>> =
        suspendCoroutine {
            DMPManager.getRemoteResource(
                listOf(COURSE_CARD_BOX_ID),
                pageName,
                callback = object : DMPDataCallback {
                    override fun onSuccess(
                        resourceData: DMPManager.DMPResourceData?,
                        result: SuccessResult
                    ) {
                        try {
                            val jsonContent =
                                resourceData!![0].contents[0].resourceContent
                            val identifier =
                                resourceData[0].contents[0].identifiers
                            val dmpCourseGuideModel =
                                JsonHelper.fromJson<DmpCourseGuideModel>(jsonContent, DmpCourseGuideModel::class.java)

                            // A null model and a null or empty module list both lead here and
                            // resume with an exception, not an empty list.
                            if (dmpCourseGuideModel?.modules.isNullOrEmpty()) {
                                SproutLog.d(TAG, "requestCourseData is empty")
                                it.resumeWithException(Exception("requestCourseData is empty"))
                            } else {
                                val list = mutableListOf<HomeBaseModel>()
                                dmpCourseGuideModel?.modules?.forEachIndexed { _, module ->
                                    list.add(HomeCardTitleModel(module.moduleTitle))
                                    module.cards.forEachIndexed { _, card ->
                                        val type = when (card.style) {
                                            // Only style 2 maps to LARGE_CARD. Every other style
                                            // value, including unknown ones, falls back to CARD.
                                            2 -> HomeViewType.LARGE_CARD
                                            else -> HomeViewType.CARD
                                        }
                                        list.add(HomeCardModel(identifier, card, type))
                                    }
                                }
                                it.resume(DMPManager.WrapIdentifier(list, identifier))
                            }
                        } catch (e: Exception) {
                            SproutLog.e(TAG, "requestCourseData error", e)
                            it.resumeWithException(e)
                        }
                    }

                    // The error code is only logged. The thrown exception carries just the
                    // message.
                    override fun onError(errorResult: ErrorResult) {
                        SproutLog.d(
                            TAG,
                            "requestCourseData error ${errorResult.code} ${errorResult.msg}"
                        )
                        it.resumeWithException(Exception(errorResult.msg))
                    }
                })
        }


    /**
     * This never throws. Any failure in either branch resumes with a default HomeDialogData(), so
     * the caller can't tell a failed request from having no dialog.
     */
    override suspend fun getHomeDialog(): HomeDialogData = suspendCoroutine {
        val origin = object : OnABChoiceCallBack(ORIGIN_CHOICE) {
            override fun resolveValue() {
                SproutLog.d(TAG, "onChoice = ${getName()}")
                // No schedulers are set on this request, unlike the banner request, so the
                // callbacks run wherever getHomePopups emits.
                homePageApi
                    .getHomePopups()
                    .subscribe({ home ->
                        val popups = home.popups
                        // Each popup in the response is set to type 1 in place before the response
                        // is wrapped. The v2 branch sets no type.
                        popups!!.forEach { dmpPopup ->
                            dmpPopup.type = 1
                        }
                        it.resume(HomeDialogData(home))
                    }, { throwable ->
                        SproutLog.e("getHomeDialogData", "error", throwable)
                        it.resume(HomeDialogData())
                    })
            }
        }

        val v2 = object : OnABChoiceCallBack(V2_CHOICE) {
            override fun resolveValue() {
                SproutLog.d(TAG, "onChoice = ${getName()}")
                DMPManager.getRemoteResource(
                    listOf(HOME_DIALOG_BOX_ID),
                    pageName,
                    callback = object : DMPDataCallback {
                        override fun onSuccess(
                            resourceData: DMPManager.DMPResourceData?,
                            result: SuccessResult
                        ) {
                            SproutLog.d("MainActivity", "resourceData = $resourceData")
                            try {
                                val resourceDataItem =
                                    resourceData!![0]
                                val content = resourceDataItem.contents[0]
                                // The event is reported before the content is parsed, so it is
                                // still sent when parsing then throws or gives null.
                                DMPManager.reportEvent(
                                    resourceDataItem.boxId,
                                    content.resourceId,
                                    content.strategyId
                                )
                                val contentJson = content.resourceContent

                                val dmpPopupData = JsonHelper.fromJson<HomePopupUtils.DMPPopupData>(
                                    contentJson,
                                    HomePopupUtils.DMPPopupData::class.java
                                )
                                // The strategyId field gets content.strategyId, the same value
                                // passed to reportEvent above. A
                                // null parse result skips this and is still resumed, wrapped as a
                                // null dmpPopupData.
                                dmpPopupData?.strategyId = content.strategyId.toString()
                                it.resume(
                                    HomeDialogData(homeDMPData = dmpPopupData)
                                )
                            } catch (e: Exception) {
                                SproutLog.e(
                                    "DMPManager",
                                    "DMP resourceContent to HomePopupUtils.DMPPopupData error",
                                    e
                                )
                                // Any exception above (a null resourceData, an empty list or a
                                // parse failure) ends here with an empty dialog.
                                it.resume(HomeDialogData())
                            }
                        }

                        override fun onError(errorResult: ErrorResult) {
                            SproutLog.i("DMPManager", "DMP error: ${errorResult.msg}")
                            it.resume(HomeDialogData())
                        }
                    })
            }
        }


        // The dialog uses the same A/B mechanism under its own key, but neither of its branches
        // records the choice in abType.
        UserExtra.abTestClient.create(
            HOME_DIALOG_AB_KEY, ORIGIN_CHOICE, arrayOf(origin, v2), true
        ).doIt()
    }
}
