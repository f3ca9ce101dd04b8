/*
 * Renders the join-class card and picks trial or regular copy from the user type. Delete and join
 * taps are passed on to an ICourseJoinClass view model. Each bind rewrites both texts, reports a
 * show event and replaces both click listeners, so a recycled holder only reflects the latest
 * model.
 */
package com.liulishuo.sprout.course.ui.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserType
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.ItemViewHolder
import com.liulishuo.sprout.utils.setOnSingleClickListener
class CourseJoinClassViewHolder(context: Context, parent: ViewGroup) :
    ItemViewHolder<ICourseJoinClass, ItemModel.CourseJoinClassModel>(
        LayoutInflater.from(context).inflate(R.layout.course_item_join_class, parent, false)
    ) {

    /**
     * The views are looked up once when the holder is built and then reused for every bind.
     */
    private val deleteView: View = itemView.findViewById(R.id.v_join_class_delete)
    private val joinView: View = itemView.findViewById(R.id.v_to_join_class)
    private val trialTitleView: TextView = itemView.findViewById(R.id.tv_join_trial_class)
    private val trialDescView: TextView = itemView.findViewById(R.id.tv_trial_class_intro)

    override fun bind(context: Context, viewModel: ICourseJoinClass, model: ItemModel.CourseJoinClassModel) {
        // AixTrial and AixOrPhonics get the trial copy; every other user type falls through to the
        // regular-class copy.
        when (model.userPackage.userType) {
            UserType.AixTrial, UserType.AixOrPhonics -> {
                trialTitleView.text = "加入体验班级"
                trialDescView.text = "获取班主任咨询服务与海量学习资源"
            }
            else -> {
                trialTitleView.text = "加入精品班级"
                trialDescView.text = "及时获取学习报告"
            }
        }
        // Reported on every bind using the same two user types as the copy above, so the show event
        // matches the visible text.
        viewModel.onJoinGroupShow(model.userPackage.userType == UserType.AixTrial || model.userPackage.userType == UserType.AixOrPhonics)
        deleteView.setOnSingleClickListener {
            viewModel.onDeleteClick()
        }
        joinView.setOnSingleClickListener {
            // Worked out again at tap time from the model this listener captured, using the same
            // rule as the copy, so an AixOrPhonics user reports isTrial = true.
            val isTrialUser = model.userPackage.userType == UserType.AixTrial || model.userPackage.userType == UserType.AixOrPhonics
            viewModel.onJoinClick(isTrialUser)
        }
    }

}
