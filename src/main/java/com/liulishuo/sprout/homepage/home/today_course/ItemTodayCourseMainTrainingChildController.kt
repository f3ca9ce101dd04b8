/*
 * Renders one child row of the main-training item for today's course and handles taps on it. A tap
 * either opens a presale web page, when the row's data marks it as needing purchase, or logs the
 * class tap and launches the game course for the row's level and lesson. uiData must be set before
 * click runs, since every value the tap uses comes from it.
 */
package com.liulishuo.sprout.homepage.home.today_course

import android.app.Activity
import android.view.View
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.course.business.SkuType
import com.liulishuo.sprout.game.GameCourseCheck
import com.liulishuo.sprout.homepage.BaseViewController
import com.liulishuo.sprout.web.WebActivityHelper

class ItemTodayCourseMainTrainingChildController : BaseViewController() {

    override val layoutId = R.layout.item_today_course_main_training_child

    /**
     * Set by the parent controller before refresh; while null, click does nothing.
     */
    var uiData: UIData? = null

    fun click(v: View) {
        val d = uiData ?: return
        // The purchase path opens buttonUrl, logs two analytics events and returns early, so it
        // never reaches the course launch below.
        if (d.needToBuy) {
            WebActivityHelper.launch(d.buttonUrl, v.context as Activity)
            UmsHelper.trackAction(
                "click_presale",
                mapOf(
                    "category" to "home",
                    "page_name" to "course",
                    "packageLevel" to d.packageLevel.toString(),
                    "position" to "2"
                )
            )
            trackEvent("CoursePageClick", "1006", d.buttonUrl, skuType = SkuType.Aix)
            return
        }
        // Tracking and launch go as one block to request instead of running directly, so they
        // happen together or not at all.
        request {
            UmsHelper.trackAction(
                "click_today_class",
                mapOf(
                    "category" to "home",
                    "page_name" to "course",
                    "packageLevel" to d.packageLevel.toString(),
                    "className" to "aix",
                    "classType" to d.classType.toString(),
                    "classId" to d.lessonId,
                    "completed" to d.isFinish.toString()
                )
            )
            // The view's context must be an Activity; any other context makes this cast throw.
            with(GameCourseCheck) { (v.context as Activity).launchGameAixCourse(
                d.levelId,
                d.lessonId,
                d.classType,
                d.segmentPractice
            ) }
        }
    }

    data class UIData(
        val img: String,
        val title: String,
        val subTitle: String,
        val isFinish: Boolean,
        val starImg: Int,
        val needToBuy: Boolean,
        val type: Int,
        val buttonUrl: String,
        val classType: Int,
        val lessonId: String,
        val packageLevel: Int,
        val levelId: String,
        val segmentPractice: Int
    )
}
