/*
 * Builds the course page's item list inside an Orbit intent and moves the view model's state to
 * loading, then to success or failure. It stops early when a load is already running, or when a
 * silent refresh arrives while a Success state is still loading. After ToLoadingState it fetches
 * the user package, then chooses repository calls and items by user type. The live entry item
 * opens the list and the tail logo closes it. A failed silent refresh restores the state read
 * before loading instead of reducing to a failure state.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.UserType
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.utils.SproutLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.reduce

/**
 * 课程业务数据获取
 */
fun CourseViewModel.requestCourseData(isSilent: Boolean) {
    intent {
        coroutineScope {
            val currentState = this@intent.state
            // A non-silent call during a still-loading Success goes on and reloads; only Loading,
            // or a silent call in that case, stops here.
            if (currentState is CourseState.Loading) {
                // page is loading, return
                return@coroutineScope
            } else if (currentState is CourseState.Success &&
                currentState.isLoading &&
                isSilent
            ) {
                // silent refresh, return
                return@coroutineScope
            }
            reduce(ToLoadingState)
            try {
                val courseDataList = mutableListOf<ItemModel>()
                val userPackage = userPackageRepository.getPackage(true)
                if (userPackage == null) {
                    // A silent refresh with no package restores the state from before loading.
                    if (!isSilent) {
                        reduce(UserPackageFailedState)
                    } else {
                        reduce { currentState }
                    }
                    return@coroutineScope
                }

                // Free users keep the empty coin text and Disable, because only the other two
                // branches assign these.
                var coinAmount = ""
                var punchInState = PunchInState.Disable
                courseDataList.add(ItemModel.CourseLiveEntryModel)
                when (userPackage.userType) {
                    UserType.Free -> {
                        val trialSession = trailSessionRepository.loadTrailSession()
                        courseDataList.add(trialSession.prepareLesson)
                        courseDataList.addAll(trialSession.lessons)
                    }
                    UserType.AixTrial -> {
                        coinAmount = courseRepository.getCoinAmount()?.coinText ?: ""
                        // Ready when the course repository reports near expiry, Finish otherwise;
                        // the else branch uses the same rule.
                        punchInState = if (courseRepository.isNearExpired()) {
                            PunchInState.Ready
                        } else {
                            PunchInState.Finish
                        }

                        val aixTrialSession = userPackage.aixTrialSession
                        if (aixTrialSession != null) {
                            val expireRemind = courseRepository.getExpireRemind()
                            // The rest-time item shows only when the remaining paid seconds fall
                            // within the remind window converted from days to seconds. For
                            // example, trialExpireDaysMeasurement 3 gives 259200, so 200000
                            // seconds left adds the item and 300000 does not.
                            if (aixTrialSession.paidServiceRestDurationSec <= expireRemind.trialExpireDaysMeasurement * 24 * 60 * 60) {
                                courseDataList.add(
                                    ItemModel.CourseRestTimeModel(
                                        aixTrialSession = aixTrialSession,
                                        expireRemind = expireRemind
                                    )
                                )
                            }
                        }

                        val trialSession = trailSessionRepository.loadTrailSession()
                        courseDataList.add(trialSession.prepareLesson)

                        // Both the repository and the trial session must be unexpired; a null
                        // session skips the item because null == false is false.
                        if (!courseRepository.isExpired() && userPackage.aixTrialSession?.isExpired() == false) {
                            courseDataList.add(ItemModel.CourseJoinClassModel(userPackage))
                        }

                        // Here the lessons come after the prepare lesson and any join-class item,
                        // while the Free branch adds them directly after the prepare lesson.
                        courseDataList.addAll(trialSession.lessons)
                    }
                    else -> {
                        coinAmount = courseRepository.getCoinAmount()?.coinText ?: ""
                        punchInState = if (courseRepository.isNearExpired()) {
                            PunchInState.Ready
                        } else {
                            PunchInState.Finish
                        }

                        // At most one join-class item is added. Phonics is checked only when aix
                        // is null or expired.
                        if (!courseRepository.isExpired()) {
                            if (userPackage.aix?.isExpired() == false) {
                                courseDataList.add(ItemModel.CourseJoinClassModel(userPackage))
                            } else if (userPackage.phonics?.expired == false) {
                                courseDataList.add(ItemModel.CourseJoinClassModel(userPackage))
                            }
                        }

                        val todayCourseData = todayCourseRepository.getTodayCourseUIData(false)
                        courseDataList.add(ItemModel.CourseTodayModel(todayCourseData))
                        // A present trial session adds the trial entry after today's course item.
                        userPackage.aixTrialSession?.also {
                            courseDataList.add(ItemModel.CourseTrialEntryModel)
                        }
                    }
                }
                courseDataList.add(ItemModel.CommonTailLogoModel)

                // Punch-in state and coin text are wrapped in new Ref.ObjectRef holders that start
                // with the values computed above.
                reduce(
                    CourseSuccessState(
                        Ref.ObjectRef<PunchInState>().apply { element = punchInState },
                        userPackage,
                        Ref.ObjectRef<String?>().apply { element = coinAmount },
                        courseDataList
                    )
                )
            } catch (exception: Exception) {
                // Any exception thrown after ToLoadingState ends up here. Silent callers get back
                // the earlier state, and other callers get an exception state.
                SproutLog.e("CourseViewModel", "requestCourseData", exception)
                if (!isSilent) {
                    reduce(ExceptionFailedState(exception))
                } else {
                    reduce { currentState }
                }
            }
        }
    }
}
