/*
 * Serves the trail-session header's warm-up and plan entries as Orbit intents. Each click clears
 * its stored red-dot flag through the repository, posts a web navigate effect, hides the dot in a
 * Success state, then posts a click track. The refresh methods only post a page-show track.
 * Warm-up uses code "1047" and plan uses "1048" for both kinds of track.
 */
package com.liulishuo.sprout.trailsession.ui

import com.liulishuo.sprout.adapter.ContainerAttacher
import com.liulishuo.sprout.adapter.NavigateType
import com.liulishuo.sprout.course.business.buildTrack
import com.liulishuo.sprout.course.business.pageShowTrack
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.trailsession.TrailSessionListState
import com.liulishuo.sprout.trailsession.TrailSessionRepository
import com.liulishuo.sprout.trailsession.TrailSessionRepositoryImpl
import com.liulishuo.sprout.utils.SproutAppConfig
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.postSideEffect
import org.orbitmvi.orbit.syntax.simple.reduce

/**
 * The repository defaults to the shared TrailSessionRepositoryImpl object, and callers can pass
 * another one.
 */
class TrailHeaderViewModel(private val repository: TrailSessionRepository = TrailSessionRepositoryImpl) : ContainerAttacher(),
   ITrailHeaderViewModel {

   override fun onWarmUpClick() = intent(registerIdling = false) {
      // Runs before the navigate effect is posted, so the flag is cleared ahead of opening the
      // web page.
      repository.clearWarmUpRedDot()
      postSideEffect(CommonSideEffect.Navigate(NavigateType.Web, SproutAppConfig.Route.getPrepareCourseUrl()))
      // Only a Success state carries the red dots, so any other state is kept as it is.
      reduce {
         (state as? TrailSessionListState.Success)?.dismissWarmUpRedDot()
            ?: state
      }
      postSideEffect(buildTrack("1047"))
   }

   override fun refreshWarmUpState() = intent(registerIdling = false) {
      // Only a page-show track is posted, with the same code as the click track; state is not
      // reloaded here.
      postSideEffect(pageShowTrack("1047"))
   }

   override fun onPlanClick() = intent(registerIdling = false) {
      // Like the warm-up click, this clears the stored flag of its own red dot.
      repository.clearPlanRedDot()
      postSideEffect(CommonSideEffect.Navigate(NavigateType.Web, SproutAppConfig.Route.getClassGuideUrl()))
      reduce {
         (state as? TrailSessionListState.Success)?.dismissPlanRedDot()
            ?: state
      }
      postSideEffect(buildTrack("1048"))
   }

   override fun refreshPlanState() = intent(registerIdling = false) {
      postSideEffect(pageShowTrack("1048"))
   }
}
