/*
 * Handles taps on a phonics trial-session item. A study tap picks where to navigate from the
 * user's package type, the trial's expiry and the item's study status. An item tap posts a
 * page-show track. A report tap either shows a toast or opens the report page, clears a red dot in
 * Success state and writes a preference flag. Each handler runs inside an Orbit intent, so
 * navigation, toasts and tracking go out through postSideEffect and state changes only through
 * reduce. The repositories default to singleton objects and can be replaced through the
 * constructor.
 */
package com.liulishuo.sprout.trailsession.ui

import android.text.TextUtils
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UserType
import com.liulishuo.sprout.adapter.ContainerAttacher
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.NavigateType
import com.liulishuo.sprout.course.business.SkuType
import com.liulishuo.sprout.course.business.buildTrack
import com.liulishuo.sprout.course.business.pageShowTrack
import com.liulishuo.sprout.homepage.datasource.IUserPackageRepository
import com.liulishuo.sprout.homepage.datasource.UserPackageRepository
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.trailsession.TrailSessionListState
import com.liulishuo.sprout.trailsession.TrailSessionRepository
import com.liulishuo.sprout.trailsession.TrailSessionRepositoryImpl
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.postSideEffect
import org.orbitmvi.orbit.syntax.simple.reduce

/**
 * launchPreSaleWhenExpired matters only when the trial has expired and the item is Unlocked: true
 * opens the year-sale page and false shows a toast.
 */
class TrailSessionPhonicsViewModel(
    private val userPackageRepository: IUserPackageRepository = UserPackageRepository,
    private val launchPreSaleWhenExpired: Boolean,
    private val trailSessionRepository: TrailSessionRepository = TrailSessionRepositoryImpl
) : ContainerAttacher(), ITrailSessionPhonicsViewModel {
    override fun onStudyClick(itemModel: ItemModel.TrailSessionPhonics) {
        intent {
            // This runs before any branching, so the report is marked read even when no package is
            // found and nothing navigates.
            trailSessionRepository.markStudyReportRead(itemModel.id)
            // A null package skips the whole decision, so only the tracking event below is posted.
            userPackageRepository.getPackage()?.let { userPackage ->
                when (userPackage.userType) {
                    // Free users are sent to the presale page whatever the item's status is.
                    UserType.Free -> {
                        postSideEffect(
                            CommonSideEffect.Navigate(
                                NavigateType.Web,
                                SproutAppConfig.Route.getAixPresaleUrl()
                            )
                        )
                    }

                    else -> {
                        // Non-free users need a trial session. When it is null, an error is logged
                        // and no navigation happens.
                        userPackage.aixTrialSession?.also { session ->
                            if (session.isExpired()) {
                                // On an expired trial, a Finished item can still be replayed in
                                // the game. An Unlocked item leads to the sale page or a toast,
                                // and any other status is only logged.
                                if (itemModel.studyStatus == ItemModel.Status.Finished) {
                                    // A null launch parameter means the tap silently does nothing.
                                    itemModel.studyLaunchParam?.also { launchParam ->
                                        postSideEffect(
                                            CommonSideEffect.Navigate(
                                                NavigateType.Game,
                                                "study",
                                                launchParam
                                            )
                                        )
                                    }
                                } else if (itemModel.studyStatus == ItemModel.Status.Unlocked) {
                                    // When this is false, the fixed toast below takes the place of
                                    // navigation.
                                    if (launchPreSaleWhenExpired) {
                                        postSideEffect(
                                            CommonSideEffect.Navigate(
                                                NavigateType.Web,
                                                SproutAppConfig.Route.getAixYearSaleUrl()
                                            )
                                        )
                                    } else {
                                        postSideEffect(CommonSideEffect.ShowToast("\u60a8\u7684\u4f53\u9a8c\u8bfe\u5df2\u8fc7\u671f"))
                                    }
                                } else {
                                    SproutLog.d(
                                        TAG,
                                        "onGoToPhonicsStudyClick $itemModel is locked"
                                    )
                                }
                            } else {
                                // While the trial is active, the study game launches for any
                                // status, including locked items, as long as a launch parameter
                                // exists.
                                itemModel.studyLaunchParam?.also { launchParam ->
                                    postSideEffect(
                                        CommonSideEffect.Navigate(
                                            NavigateType.Game,
                                            "study",
                                            launchParam
                                        )
                                    )
                                }
                            }
                        } ?: SproutLog.e(
                            "TrailSessionPhonicsImpl",
                            "onGoToPhonicsStudyClick userType = ${userPackage.userType} aixTrialSession is null"
                        )
                    }
                }
            }
            // This is posted after the whole decision, so every study tap is tracked with the
            // item's status, whichever branch ran.
            postSideEffect(
                buildTrack(
                    "1052",
                    skuType = SkuType.Phonics,
                    classType = "episode",
                    lessonId = itemModel.id,
                    lessonName = itemModel.title,
                    isStudyButton = true,
                    status = itemModel.studyStatus
                )
            )
        }
    }

    /**
     * Posts only a page-show tracking event with the same code as the study tap, with no
     * navigation or state change.
     */
    override fun onPhonicsItemClick(itemModel: ItemModel.TrailSessionPhonics) {
        intent {
            postSideEffect(pageShowTrack("1052"))
        }
    }

    override fun onReportClick(itemModel: ItemModel.TrailSessionPhonics) {
        intent {
            // isEmpty treats null and an empty string alike, so either one counts as no report
            // yet.
            if (TextUtils.isEmpty(itemModel.studyReportUrl)) {
                postSideEffect(CommonSideEffect.ShowToast("\u5b8c\u6210\u5b66\u4e60\u540e\uff0c\u6b21\u65e514:30\u751f\u6210\u62a5\u544a"))
            } else {
                // Only a Success state loses its warm-up red dot; any other state is returned
                // unchanged.
                reduce {
                    when (val currentState = state) {
                        is TrailSessionListState.Success -> currentState.dismissWarmUpRedDot()
                        else -> currentState
                    }
                }
                // The !! cannot fail here because the emptiness check above already ruled out
                // null.
                postSideEffect(
                    CommonSideEffect.Navigate(
                        NavigateType.Web,
                        itemModel.studyReportUrl!!,
                    )
                )
                // Stores false under a key built from the item id, for example id 42 gives the key
                // "id=42". apply() writes in the background.
                SproutApplication.instance.sharedPreferences().edit().putBoolean(
                    "id=${itemModel.id}",
                    false
                ).apply()
            }
            // Tracks both branches, and uri stays null when there was no report URL.
            postSideEffect(
                buildTrack(
                    "1055",
                    uri = if (TextUtils.isEmpty(itemModel.studyReportUrl)) null else itemModel.studyReportUrl,
                    skuType = SkuType.Phonics,
                    lessonId = itemModel.id,
                    lessonName = itemModel.title
                )
            )
        }
    }

    companion object {
        private const val TAG = "TrailSessionPhonicsViewModel"
    }
}
