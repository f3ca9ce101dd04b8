/*
 * Renders one extension-lesson row from an ItemModel.ExtensionLesson. Each bind loads the cover
 * image with Glide, fills the title and count text, and shows or hides three flag views from the
 * model's booleans. Taps on the row go to the supplied IExtensionViewModel, so the holder keeps no
 * state of its own between binds.
 */
package com.liulishuo.sprout.homepage.discover.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.liulishuo.sprout.R
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.ItemViewHolder
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.sprout.utils.setOnSingleClickListener
/**
 * The layout is inflated against parent with attachToRoot false, so it gets the parent's layout
 * params without being added to it.
 */
class ExtensionViewHolder(context: Context, parent: ViewGroup) : ItemViewHolder<IExtensionViewModel, ItemModel.ExtensionLesson>(
    LayoutInflater.from(context).inflate(R.layout.discover_item_extension_lesson, parent, false)
) {

    /**
     * Views are looked up by id on every call rather than cached.
     */
    override fun bind(context: Context, viewModel: IExtensionViewModel, model: ItemModel.ExtensionLesson) {
        itemView.findViewById<ImageView>(R.id.iv_extension_cover).run {
            val option = RequestOptions()
                .placeholder(R.mipmap.icon_open_course_loading)
                .transform(RoundedCorners(DensityUtil.dip2px(context, 8.0f)))
            Glide.with(context).load(model.coverUrl).apply(option).into(this)
        }

        itemView.findViewById<TextView>(R.id.tv_extension_title).text = model.title
        // Every flag is set to either VISIBLE or GONE on each bind, so no earlier visibility
        // carries over.
        itemView.findViewById<TextView>(R.id.tv_extension_group_flag).visibility = if (model.supportGroupBuy) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.tv_extension_flag).visibility = if (model.supportFreeToPick) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.tv_extension_num).text = model.num
        itemView.findViewById<ImageView>(R.id.vipFlagView).visibility = if (model.isVip) View.VISIBLE else View.GONE

        // The lambda captures the model of this bind, so a tap reports that lesson.
        itemView.setOnSingleClickListener {
            viewModel.onLessonClick(model)
        }
    }
}
