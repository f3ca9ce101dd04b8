/*
 * Backs a learned-history list item for a phonics milestone. The item holds a UIData that is set
 * from outside, and a click handler uses that data to start the phonics assessment game and log
 * the click.
 */
package com.liulishuo.sprout.homepage.home.history_course

import android.app.Activity
import android.view.View
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.game.GameCourseCheck
import com.liulishuo.sprout.homepage.BaseViewController

class HistoryPhonicsMilestoneItemController : BaseViewController() {

    var uiData: UIData? = null

    override val layoutId: Int get() {
        return R.layout.item_learned_phonics_milestone
    }

    /**
     * Returns early while uiData is unset. Otherwise it casts the view's context to Activity, so
     * the view must be attached to an Activity, then launches the game and sends a "click_study"
     * event carrying the milestone id.
     */
    fun goToStudy(view: View) {
        val data = uiData ?: return
        request {
            val activity = view.context as Activity
            // The literal 2 passed here matches the "classType" value "2" in the tracking event
            // below.
            with(GameCourseCheck) { activity.launchGamePhonicsAssessment(data.level, data.milestoneId, 2) }
            UmsHelper.trackAction(
                "click_study",
                mapOf(
                    "category" to "course",
                    "page_name" to "learned",
                    "className" to "phonics",
                    "classType" to "2",
                    "classId" to data.milestoneId
                )
            )
        }
    }

    data class UIData(
        val title: String,
        val level: Int,
        val milestoneId: String
    ) : SPKeepable
}
