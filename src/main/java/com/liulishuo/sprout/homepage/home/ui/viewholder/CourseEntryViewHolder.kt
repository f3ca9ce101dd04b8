/*
 * Holder for the course entry row with two tappable panels. On bind, the user's packageLevel
 * switches the left panel between an intro state and a join-class state. Level 1 shows the intro
 * text on a gray background. Any other level shows the join-class text and reports that it is
 * shown; the flag label appears only at level 2. The clicks on both panels are routed to the view
 * model.
 */
package com.liulishuo.sprout.homepage.home.ui.viewholder

import android.content.Context
import android.view.View
import android.widget.TextView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.homepage.HomeBaseModel
import com.liulishuo.sprout.homepage.HomeCourseEntryModel
import com.liulishuo.sprout.homepage.home.business.HomePageViewModel
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.onClick

class CourseEntryViewHolder(
    itemView: View
) : HomeBaseViewHolder(itemView) {

    private val leftEntry = itemView.findViewById<View>(R.id.v_left_entry)
    private val rightEntry = itemView.findViewById<View>(R.id.v_right_entry)

    private val courseIntro = itemView.findViewById<TextView>(R.id.tv_course_intro)
    private val joinClass = itemView.findViewById<TextView>(R.id.tv_join_class)
    private val joinClassFlag = itemView.findViewById<TextView>(R.id.tv_join_class_flag)

    override fun bindModel(
        context: Context,
        viewModel: HomePageViewModel,
        model: HomeBaseModel
    ) {
        val courseEntryModel = model as HomeCourseEntryModel
        courseIntro.visibility = if (courseEntryModel.userPackage.packageLevel == 1) View.VISIBLE else View.GONE
        joinClass.visibility = if (courseEntryModel.userPackage.packageLevel == 1) View.GONE else View.VISIBLE
        joinClassFlag.visibility = if (courseEntryModel.userPackage.packageLevel == 2) View.VISIBLE else View.GONE

        val joinClassFlagString = courseEntryModel.joinClassFlag
        // Text is replaced only when the flag is non-empty. An empty flag leaves whatever text the
        // recycled view or the layout already had.
        if (joinClassFlagString.isNotEmpty()) {
            joinClassFlag.text = joinClassFlagString
        }

        if (courseEntryModel.userPackage.packageLevel == 1) {
            leftEntry.setBackgroundResource(R.drawable.bg_corner_12dp_gray_eff9f7)
        } else {
            leftEntry.setBackgroundResource(R.drawable.bg_corner_12dp_f3ecff)
        }

        // Runs on every bind in the join state, so a row that scrolls back into view reports the
        // display again.
        if (courseEntryModel.userPackage.packageLevel != 1) {
            viewModel.onJoinClassShow()
        }

        // The lambda captures this bind's model, so the branch taken on click matches the state
        // chosen above. The tracked action name follows that branch as well.
        leftEntry.onClick {
            SproutLog.d("vLeftEntryClick", "start")
            if (courseEntryModel.userPackage.packageLevel == 1) {
                SproutLog.d("vLeftEntryClick", "course")
                UmsHelper.trackAction(
                    "click_how_to_study",
                    mapOf(
                        "category" to "home",
                        "page_name" to "course"
                    )
                )
                viewModel.onCourseIntroClick()
            } else {
                SproutLog.d("vLeftEntryClick", "join")
                UmsHelper.trackAction(
                    "click_join_class",
                    mapOf(
                        "category" to "home",
                        "page_name" to "course"
                    )
                )
                viewModel.onJoinClassClick()
            }
        }

        rightEntry.onClick {
            viewModel.onClassGuideClick()
        }
    }

}
