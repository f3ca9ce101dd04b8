/*
 * Builds the main-training item by creating one child controller per entry in uiData.childList and
 * placing their views in child_container. Each refresh rebuilds the whole child list from the
 * current data.
 */
package com.liulishuo.sprout.homepage.home.today_course

import android.view.ViewGroup
import com.liulishuo.sprout.R
import com.liulishuo.sprout.homepage.BaseViewController

class ItemTodayCourseMainTrainingController : BaseViewController() {

    var uiData: UIData? = null

    override val layoutId = R.layout.item_today_course_main_training

    override fun refresh() {
        super.refresh()
        val data = uiData
        val root = binding?.root ?: return
        val childContainer = root.findViewById<ViewGroup>(R.id.child_container) ?: return
        // Clearing first stops repeated refresh calls from stacking duplicate rows.
        childContainer.removeAllViews()
        data?.childList?.forEach {
            val controller = ItemTodayCourseMainTrainingChildController()
            controller.uiData = it
            // Each child creates its view, refreshes with its own data and is then appended, so
            // rows keep the order of childList.
            val view = controller.createView(binding!!.root.context, childContainer)
            controller.refresh()
            childContainer.addView(view)
        }
    }

    data class UIData(
        val title: String,
        val level: String,
        val childList: List<ItemTodayCourseMainTrainingChildController.UIData>,
        val lessonId: String,
        val classType: Int,
        val needToBuy: Boolean,
        val showTomorrowCanLearn: Boolean,
        val showReview: Boolean
    ) {

        /**
         * Returns false at the first unfinished child, e.g. [true, false] gives false; an empty
         * childList gives true.
         */
        fun isAllFinished(): Boolean {
            childList.forEach {
                if (!it.isFinish) {
                    return false
                }
            }
            return true
        }
    }
}
