/*
 * Binds one row of today's course on the home page and handles its click. The constructor flag
 * picks the finished or normal row layout, while the row's content comes from the uiData field,
 * which the caller sets before clicks arrive. On click, a row that still needs buying opens the
 * presale web page at buttonUrl and records two tracking events. Any other row records a
 * today-class event and then launches the lesson's game course through GameCourseCheck.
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

class ItemTodayCourseMainController(
    private val isFinish: Boolean
) : BaseViewController() {

    data class UIData(
        val packageLevel: Int,
        val enableEnterGame: Boolean,
        val imageUrl: String,
        val title: String,
        val level: String,
        val time: String,
        val isPractice: Boolean,
        val isPreview: Boolean,
        val isYClass: Boolean,
        val isFinish: Boolean,
        val needToBuy: Boolean,
        val showTomorrowCanLearn: Boolean,
        val isRepeatLearn: Boolean,
        val lessonId: String,
        val classType: Int,
        val levelId: String,
        val buttonTitle: String,
        val buttonUrl: String,
        val buttonTxt: String
    ) {
        // What the row layouts show: "Review" for a lesson learned before and "New" otherwise;
        // while the lesson is locked until tomorrow, the note instead of the button, the row
        // disabled and no tag (a finished row always keeps its tag). A row that needs buying
        // stays enabled, so its click reaches the presale page.
        val isEnabled: Boolean get() = !showTomorrowCanLearn
        val isTagVisible: Boolean get() = isFinish || isEnabled
        val isLabelVisible: Boolean get() = isRepeatLearn
        val isBadgeVisible: Boolean get() = !isRepeatLearn
        val isStatusTextVisible: Boolean get() = showTomorrowCanLearn
        val buttonText: String get() = buttonTxt
    }

    /**
     * Stays null until the caller assigns it; while it is null, clicks do nothing.
     */
    var uiData: UIData? = null

    /**
     * Read from the constructor flag alone, so the layout stays fixed for this controller even if
     * a later uiData carries a different isFinish.
     */
    override val layoutId: Int get() {
        if (isFinish) {
            return R.layout.item_today_course_main_finish
        }
        return R.layout.item_today_course_main
    }

    fun onItemClick(view: View) {
        val data = uiData
        if (data == null) return
        if (data.needToBuy) {
            // Not purchased yet: open the presale page instead of the game
            WebActivityHelper.launch(
                data.buttonUrl,
                view.context as Activity
            )
            // Two records follow the launch: a presale click that carries the package level as
            // text, then a page-click event with the same URL and the Aix sku type.
            UmsHelper.trackAction(
                "click_presale",
                mapOf(
                    "category" to "home",
                    "page_name" to "course",
                    "packageLevel" to data.packageLevel.toString(),
                    "position" to "2",
                )
            )
            trackEvent(
                pageName = "CoursePageClick",
                position = "1006",
                uri = data.buttonUrl,
                skuType = SkuType.Aix
            )
        } else {
            // The today-class event and the game launch run together inside the same request
            // block, event first.
            request {
                UmsHelper.trackAction(
                    "click_today_class",
                    mapOf(
                        "category" to "home",
                        "page_name" to "course",
                        "packageLevel" to data.packageLevel.toString(),
                        "className" to "aix",
                        "classType" to data.classType.toString(),
                        "classId" to data.lessonId,
                        "completed" to data.isFinish.toString(),
                    )
                )
                // Calls the Activity extension from GameCourseCheck with the lesson's level id,
                // lesson id and class type, and null for the last argument. Here and in the
                // presale branch, a view whose context is not an Activity makes the cast throw
                // ClassCastException.
                with(GameCourseCheck) { (view.context as Activity).launchGameAixCourse(
                    data.levelId,
                    data.lessonId,
                    data.classType,
                    null
                ) }
            }
        }
    }

}
