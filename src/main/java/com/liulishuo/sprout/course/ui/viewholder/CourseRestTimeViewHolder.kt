/*
 * Shows how much paid trial time is left, or that it has run out, next to a purchase button. The
 * button title, subtitles and target URL all come from model.expireRemind. bind picks a branch
 * from the remaining seconds, sends button taps to onToPurchaseClick and reports onToPurchaseShow
 * on every bind.
 */
package com.liulishuo.sprout.course.ui.viewholder

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.ItemViewHolder
import com.liulishuo.sprout.utils.setOnSingleClickListener
import kotlin.math.ceil

class CourseRestTimeViewHolder(context: Context, parent: ViewGroup) :
    ItemViewHolder<ICourseRestTime, ItemModel.CourseRestTimeModel>(
        LayoutInflater.from(context).inflate(R.layout.course_item_rest_time, parent, false)
    ) {

    private val purchaseView: TextView = itemView.findViewById(R.id.tv_to_purchase)
    private val expireIntroView: TextView = itemView.findViewById(R.id.tv_course_expire_intro)
    private val expireTimeView: TextView = itemView.findViewById(R.id.tv_course_expire_time)

    override fun bind(context: Context, viewModel: ICourseRestTime, model: ItemModel.CourseRestTimeModel) {
        purchaseView.text = model.expireRemind.buttonTitle
        // Zero or negative remaining seconds are treated as expired.
        if (model.aixTrialSession.paidServiceRestDurationSec > 0) {
            expireIntroView.text = model.expireRemind.subtitleForNearExpired
            // Seconds are rounded up to whole days, so 90000 s / 86400 = 1.04 shows as 2 days, and
            // even 1 s left shows as 1 day.
            val days = ceil(model.aixTrialSession.paidServiceRestDurationSec.toDouble() / (24 * 60 * 60)).toInt()
            expireTimeView.text = Html.fromHtml("体验期剩余<font color='#FF8A00'>$days</font>天")
        } else {
            expireTimeView.text = Html.fromHtml("体验期<font color='#FF8A00'>已过期</font>")
            expireIntroView.text = model.expireRemind.subtitleForExpired
        }
        // The URL is read from the model captured when bind ran, so a recycled holder opens the
        // URL of its current item.
        purchaseView.setOnSingleClickListener {
            viewModel.onToPurchaseClick(model.expireRemind.targetUrl)
        }
        viewModel.onToPurchaseShow()
    }
}
