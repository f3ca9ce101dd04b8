/*
 * Turns taps on a trial-session lesson item into Orbit side effects and, for the report button
 * only, a state change. Each handler runs inside an `intent` block. The study and practice
 * handlers first mark the item's report read, then choose a navigation or toast from the user's
 * type, trial expiry and item status. The report handler clears the item's dot in a
 * `CourseState.Success` state and writes a preference flag. Every handler posts a tracking side
 * effect after any navigation.
 */
package com.liulishuo.sprout.trailsession.ui

import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.adapter.ContainerAttacher
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.NavigateType
import com.liulishuo.sprout.course.business.CourseState
import com.liulishuo.sprout.course.business.SkuType
import com.liulishuo.sprout.course.business.buildTrack
import com.liulishuo.sprout.course.business.pageShowTrack
import com.liulishuo.sprout.homepage.datasource.UserPackageRepository
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.trailsession.TrailSessionRepository
import com.liulishuo.sprout.trailsession.TrailSessionRepositoryImpl
import com.liulishuo.sprout.utils.SproutAppConfig.Route
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.UserType
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.postSideEffect
import org.orbitmvi.orbit.syntax.simple.reduce

/**
 * For an expired trial, `launchPreSaleWhenExpired` decides between the year-sale web page and a
 * toast for Unlocked items.
 */
class TrailSessionAixViewModel(
    private val userPackageRepository: UserPackageRepository = UserPackageRepository,
    private val launchPreSaleWhenExpired: Boolean,
    private val trailSessionRepository: TrailSessionRepository = TrailSessionRepositoryImpl
) : ContainerAttacher(), ITrailSessionAixViewModel {

  companion object {
    private val TAG = "TrailSessionAixImpl"
  }

  /**
   * Posts only a page-show track for position "1052". It neither navigates nor marks anything
   * read.
   */
  override fun onAixItemClick(itemModel: ItemModel.TrailSessionAix) = intent {
    postSideEffect(pageShowTrack("1052"))
  }

  /**
   * Example: a non-Free user with an expired trial taps an Unlocked study item while the flag is
   * false. The result is the expiry toast followed by the track. If `getPackage()` returns null,
   * no navigation is posted, but the track still is.
   */
  override fun onAixItemAction(itemModel: ItemModel.TrailSessionAix) = intent {
    trailSessionRepository.markStudyReportRead(itemModel.id)
    val currentUserPackage = userPackageRepository.getPackage()
    if (currentUserPackage != null) {
      if (currentUserPackage.userType == UserType.Free) {
        postSideEffect(CommonSideEffect.Navigate(NavigateType.Web, Route.getAixPresaleUrl()))
      } else if (currentUserPackage.userType != UserType.Free) {
        val aixTrialSession = currentUserPackage.aixTrialSession
        // A non-Free user without a trial session only gets an error log, so the tap posts nothing
        // but the track.
        if (aixTrialSession == null) {
          SproutLog.e(TAG, "onGoToAixStudyClick userType = ${currentUserPackage.userType} aixTrialSession is null")
        } else if (aixTrialSession.isExpired()) {
          // Finished lessons can still be replayed after expiry. A null launch param silently
          // skips navigation.
          if (itemModel.studyStatus == ItemModel.Status.Finished) {
            itemModel.studyLaunchParam?.let {
              postSideEffect(CommonSideEffect.Navigate(NavigateType.Game, "study", it))
            }
          } else if (itemModel.studyStatus == ItemModel.Status.Unlocked) {
            // 是否跳预售年卖
            if (launchPreSaleWhenExpired) {
              postSideEffect(CommonSideEffect.Navigate(NavigateType.Web, Route.getAixYearSaleUrl()))
            } else {
              postSideEffect(CommonSideEffect.ShowToast("您的体验课已过期"))
            }
          } else {
            // Locked, or any other status, just logs.
            SproutLog.d(TAG, "onGoToAixStudyClick $itemModel is locked")
          }
        } else {
          // Before expiry, the game launches whatever the study status is, provided a launch param
          // exists.
          itemModel.studyLaunchParam?.let {
            postSideEffect(CommonSideEffect.Navigate(NavigateType.Game, "study", it))
          }
        }
      }
    }
    // track
    val track = buildTrack(
      position = "1052",
      isStudyButton = true,
      skuType = SkuType.Aix,
      classType = itemModel.studyClassType?.name,
      lessonId = itemModel.id,
      lessonName = itemModel.title,
      status = itemModel.studyStatus
    )
    // Reached on every path, so each tap is tracked once whether or not it navigated.
    postSideEffect(track)
  }

  override fun onAixReportClick(itemModel: ItemModel.TrailSessionAix) = intent {
    postSideEffect(pageShowTrack("1052"))
  }

  /**
   * Follows the same decision flow as `onAixItemAction`, but reads the practice status, launch
   * param and class type. The game route is still "study", and the track sets `isStudyButton` to
   * false.
   */
  override fun onAixPracticeClick(itemModel: ItemModel.TrailSessionAix) = intent {
    trailSessionRepository.markStudyReportRead(itemModel.id)
    val currentUserPackage = userPackageRepository.getPackage()
    if (currentUserPackage != null) {
      if (currentUserPackage.userType == UserType.Free) {
        postSideEffect(CommonSideEffect.Navigate(NavigateType.Web, Route.getAixPresaleUrl()))
      } else if (currentUserPackage.userType != UserType.Free) {
        val aixTrialSession = currentUserPackage.aixTrialSession
        if (aixTrialSession == null) {
          SproutLog.e(TAG, "onGoToAixPracticeClick userType = ${currentUserPackage.userType} aixTrialSession is null")
        } else if (aixTrialSession.isExpired()) {
          if (itemModel.practiceStatus == ItemModel.Status.Finished) {
            itemModel.practiceLaunchParam?.let {
              postSideEffect(CommonSideEffect.Navigate(NavigateType.Game, "study", it))
            }
          } else if (itemModel.practiceStatus == ItemModel.Status.Unlocked) {
            // 是否跳预售年卖
            if (launchPreSaleWhenExpired) {
              postSideEffect(CommonSideEffect.Navigate(NavigateType.Web, Route.getAixYearSaleUrl()))
            } else {
              postSideEffect(CommonSideEffect.ShowToast("您的体验课已过期"))
            }
          } else {
            SproutLog.d(TAG, "onGoToAixPracticeClick $itemModel is locked")
          }
        } else {
          itemModel.practiceLaunchParam?.let {
            postSideEffect(CommonSideEffect.Navigate(NavigateType.Game, "study", it))
          }
        }
      }
    }
    // track
    val track = buildTrack(
      position = "1052",
      isStudyButton = false,
      skuType = SkuType.Aix,
      classType = itemModel.practiceClassType?.name,
      lessonId = itemModel.id,
      lessonName = itemModel.title,
      status = itemModel.practiceStatus
    )
    postSideEffect(track)
  }

  override fun onAixRetryClick(itemModel: ItemModel.TrailSessionAix) = intent {
    if (!itemModel.hasLessonReport) {
      postSideEffect(CommonSideEffect.ShowToast("报告生成中，一会儿再来看看吧"))
    } else {
      // Only a Success state is replaced with a copy whose dot for this id is cleared. Any other
      // state is returned unchanged.
      reduce {
        val currentState = state
        if (currentState is CourseState.Success) {
          currentState.clearStudyReportDot(itemModel.id)
        } else {
          currentState
        }
      }
      postSideEffect(CommonSideEffect.Navigate(NavigateType.Web, Route.getAixStudyReportUrl(itemModel.id)))
      // The key is built from the id, for example id 42 gives "id=42". It is set to false only
      // after the report navigation is posted.
      SproutApplication.instance.sharedPreferences().edit().putBoolean("id=${itemModel.id}", false).apply()
    }
    // track
    val track = buildTrack(
      position = "1055",
      skuType = SkuType.Aix,
      uri = if (itemModel.hasLessonReport) Route.getAixStudyReportUrl(itemModel.id) else null,
      lessonId = itemModel.id,
      lessonName = itemModel.title
    )
    // The track uses position "1055" and is posted for both the toast and the navigation outcomes.
    postSideEffect(track)
  }

}
