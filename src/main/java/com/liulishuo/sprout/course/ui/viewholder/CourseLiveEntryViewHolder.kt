/*
 * Inflates the fixed live-entry layout for a list item. bind does nothing, so every
 * CourseLiveEntryModel looks the same and the view model is never called.
 */
package com.liulishuo.sprout.course.ui.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.liulishuo.sprout.R
import com.liulishuo.sprout.adapter.IViewModel
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.ItemViewHolder

class CourseLiveEntryViewHolder(context: Context, parent: ViewGroup) :
    ItemViewHolder<IViewModel, ItemModel.CourseLiveEntryModel>(
        LayoutInflater.from(context).inflate(R.layout.course_item_live_entry, parent, false)
    ) {
    override fun bind(context: Context, viewModel: IViewModel, model: ItemModel.CourseLiveEntryModel) {

    }
}
