/*
 * Renders one secondary today-course item and handles taps on its game entry. The constructor flag
 * picks between two layouts. The uiData assigned from outside supplies everything clickGameEntry
 * reads. If the item needs buying, a tap opens buttonUrl in a web page and logs a presale event.
 * Otherwise it logs the class click through trackTodayClass and starts the game screen that
 * matches classType.
 */
package com.liulishuo.sprout.homepage.home.today_course

import android.app.Activity
import android.view.View
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.game.GameCourseCheck
import com.liulishuo.sprout.homepage.BaseViewController
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.web.WebActivityHelper

class ItemTodayCourseSecondaryController(private val isFinish: Boolean) : BaseViewController() {

    /**
     * When null, clickGameEntry does nothing at all, because every step runs inside uiData?.apply.
     */
    var uiData: UIData? = null

    /**
     * Chosen from the constructor flag, not from uiData.isFinish, so the layout is fixed once the
     * controller is built.
     */
    override val layoutId: Int get() {
        return if (isFinish) R.layout.item_today_course_secondary_finish else R.layout.item_today_course_secondary
    }

    /**
     * Sends the click_today_class event. The caller passes classId because the field used differs
     * by class type: episodeId for type 1, milestoneId for type 2 and an empty string for type 3.
     */
    private fun trackTodayClass(classId: String) {
        SproutLog.i("TodayCourseViewModel", "clickTodayClass classId = $classId")
        UmsHelper.trackAction(
            action = "click_today_class",
            map = mapOf(
                "category" to "home",
                "page_name" to "course",
                "packageLevel" to uiData?.packageLevel.toString(),
                "className" to "phonics",
                "classType" to uiData?.classType.toString(),
                "classId" to classId,
                "completed" to uiData?.isFinish.toString()
            )
        )
    }

    fun clickGameEntry(view: View) {

        SproutLog.i("TodayCourseViewModel", "clickGameEntry")

        uiData?.apply {
            // A paid item short-circuits: the web page opens, the presale event is logged with
            // position "2", and the return stops the game from starting.
            if (needToBuy) {
                // The view's context must be an Activity; otherwise this cast throws
                // ClassCastException.
                WebActivityHelper.launch(
                    url = buttonUrl,
                    context = view.context as Activity
                )

                UmsHelper.trackAction(
                    action = "click_presale",
                    map = mapOf(
                        "category" to "home",
                        "page_name" to "course",
                        "packageLevel" to packageLevel.toString(),
                        "position" to "2"
                    )
                )
                return
            }

            uiData?.apply {
                request {

                    val activity = view.context as Activity
                    // Picks the game by classType: 1 starts an episode, 2 an assessment and 3 the
                    // playground. Any other value neither tracks nor launches anything.
                    when (classType) {
                        1 -> {
                            // Type 1 is the only case that passes every id, including episodeId
                            // and sessionId.
                            trackTodayClass(classId = episodeId)
                            with(GameCourseCheck) { activity.launchGamePhonicsEpisode(
                                levelId,
                                milestoneId,
                                classType,
                                sessionId,
                                episodeId
                            ) }
                        }
                        2 -> {
                            trackTodayClass(classId = milestoneId)
                            with(GameCourseCheck) { activity.launchGamePhonicsAssessment(
                                levelId,
                                milestoneId,
                                classType
                            ) }
                        }
                        3 -> {
                            trackTodayClass(classId = "")
                            with(GameCourseCheck) { activity.launchGamePhonicsPlayground(
                                levelId,
                                milestoneId,
                                classType,
                                sessionId
                            ) }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Row data shared by the tracking calls and the launches. Only packageLevel, isFinish,
     * needToBuy, classType, buttonUrl and the four ids are read in this class.
     */
    data class UIData(
        val packageLevel: Int,
        val enableEnterGame: Boolean,
        val imageUrl: String,
        val title: String,
        val level: String,
        val time: String,
        val isFinish: Boolean,
        val needToBuy: Boolean,
        val showTomorrowCanLearn: Boolean,
        val isRepeatLearn: Boolean,
        val classType: Int,
        val episodeId: String,
        val milestoneId: String,
        val levelId: Int,
        val sessionId: String,

        val buttonTitle: String,
        val buttonUrl: String
    )
}
