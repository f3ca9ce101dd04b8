/*
 * Holds the data for one learned aix class item and, on a tap, launches that lesson's game course
 * and logs a click_study analytics event.
 */
package com.liulishuo.sprout.homepage.home.history_course

import android.app.Activity
import android.view.View
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.game.GameCourseCheck
import com.liulishuo.sprout.homepage.BaseViewController

class HistoryAixClassesItemController : BaseViewController() {

    override val layoutId = R.layout.item_learned_aix_class

    var itemData: UIData? = null

    /**
     * Does nothing while itemData is null; otherwise the launch and the tracking both run inside
     * BaseViewController's request block.
     */
    fun goToStudy(view: View) {
        itemData?.also {
            request {
                // The view's context must be an Activity or this cast throws; levelId, lessonId
                // and classType come from itemData, and the last argument is null.
                with(GameCourseCheck) { (view.context as Activity).launchGameAixCourse(
                    it.levelId , it.lessonId, it.classType, null
                ) }

                // classType is sent as a decimal string, so 2 becomes "2", and classId carries the
                // lessonId.
                UmsHelper.trackAction("click_study", mapOf(
                    "category" to "course",
                    "page_name" to "learned",
                    "className" to "aix",
                    "classType" to it.classType.toString(),
                    "classId" to it.lessonId))
            }
        }
    }

    data class UIData(
        val title: String,
        val coverImageUrl: String,
        val lessonId: String,
        val unitIdx: Int,
        val classType: Int,
        val levelId: String
    ) : SPKeepable
}
