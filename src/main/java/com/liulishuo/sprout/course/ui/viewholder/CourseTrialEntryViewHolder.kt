/*
 * Shows a trial entry card whose bind only talks to the ICourseTrialEntry view model. The model
 * passed to bind is never read, and the whole container is the tap target.
 */
package com.liulishuo.sprout.course.ui.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.liulishuo.sprout.R
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.ItemViewHolder
import com.liulishuo.sprout.utils.setOnSingleClickListener
class CourseTrialEntryViewHolder(context: Context, parent: ViewGroup) :
    ItemViewHolder<ICourseTrialEntry, ItemModel.CourseTrialEntryModel>(
        LayoutInflater.from(context).inflate(R.layout.course_item_trial_entry, parent, false)
    ) {

    /**
     * Taps are handled on this container as a whole, not on the individual children inside it.
     */
    private val containerView: View = itemView.findViewById(R.id.v_trial_entry_container)

    override fun bind(context: Context, viewModel: ICourseTrialEntry, model: ItemModel.CourseTrialEntryModel) {
        // The show event is reported on every bind, and the click only after the container is tapped.
        viewModel.onTrialEntryShow()
        containerView.setOnSingleClickListener {
            viewModel.onTrialEntryClick()
        }
    }

}
