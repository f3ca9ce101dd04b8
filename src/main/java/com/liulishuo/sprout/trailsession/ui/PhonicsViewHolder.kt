/*
 * Binds one phonics lesson row from a TrailSessionPhonics model. The study button's background,
 * label, text colour and icon are picked from the three-state studyStatus. An expired Unlocked
 * lesson then has its background, colour and icon overwritten, so that step must stay after the
 * status-based ones. Study and report clicks go to the view model and then to two tracking
 * helpers. The report area and its red dot follow separate model flags.
 */
package com.liulishuo.sprout.trailsession.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.liulishuo.sprout.R
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.ItemModel.Status
import com.liulishuo.sprout.adapter.ItemViewHolder
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class PhonicsViewHolder(context:Context,parent: ViewGroup) :ItemViewHolder<ITrailSessionPhonicsViewModel,ItemModel.TrailSessionPhonics>(
        LayoutInflater.from(context).inflate(R.layout.item_trail_session_phonics, parent, false)){

    /**
     * Built once per holder and reused for every cover load. It crops to fill the view, then
     * rounds the corners by 8dp converted to pixels for this context's density.
     */
    private val requestOptions: RequestOptions = RequestOptions()
            .transform(CenterCrop(),
                    RoundedCorners(DensityUtil.dip2px(context, 8f)))

    override fun bind(context: Context, viewModel: ITrailSessionPhonicsViewModel, model: ItemModel.TrailSessionPhonics) {
        // Locked lessons get the disabled title background; Unlocked and Finished share the normal
        // one.
        if (model.studyStatus == Status.Locked ){
            itemView.findViewById<TextView>(R.id.level_title).setBackgroundResource(R.drawable.bg_level_title_disable)
        } else{
            itemView.findViewById<TextView>(R.id.level_title).setBackgroundResource(R.drawable.bg_level_title)
        }
        // The tag is overwritten on each bind, so a recycled row carries the id of the lesson it
        // currently shows.
        itemView.tag = model.id
        itemView.findViewById<TextView>(R.id.level_title).text = model.levelTitle
        itemView.findViewById<TextView>(R.id.title_view).text = model.title
        Glide.with(context).load(model.coverUrl)
                .apply(this@PhonicsViewHolder.requestOptions)
                .into(itemView.findViewById<ImageView>(R.id.cover))
        // A Locked lesson still forwards study clicks; this holder does not block them.
        itemView.findViewById<LinearLayout>(R.id.study).setOnClickListener {
            viewModel.onStudyClick(model)
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        // These when expressions have no else branch and cover Locked, Unlocked and Finished. A
        // new Status value must get a branch here.
        itemView.findViewById<LinearLayout>(R.id.study).setBackgroundResource(
                when (model.studyStatus) {
                    Status.Locked -> R.drawable.bg_trail_lesson_disable
                    Status.Unlocked -> R.drawable.bg_trail_lesson_unlock
                    Status.Finished -> R.drawable.bg_trail_lesson_complete
                }
        )
        if (model.studyStatus == Status.Finished){
            itemView.findViewById<TextView>(R.id.study_text).text = "重新学习"
        } else {
            itemView.findViewById<TextView>(R.id.study_text).text = "去学习"
        }
        // Example: a Finished lesson gets the complete background, text colour #788295 and the
        // circle icon. An Unlocked lesson gets white text and the arrow icon.
        itemView.findViewById<TextView>(R.id.study_text).setTextColor(when (model.studyStatus) {
            Status.Locked -> Color.parseColor("#B5B7BC")
            Status.Unlocked -> Color.parseColor("#FFFFFF")
            Status.Finished -> Color.parseColor("#788295")
        })
        itemView.findViewById<ImageView>(R.id.study_icon_right).setImageResource(
                when(model.studyStatus){
                    Status.Locked -> R.drawable.ic_lock
                    Status.Unlocked -> R.drawable.ic_study_arrow
                    Status.Finished -> R.drawable.ic_study_circle
                }
        )
        // An expired but unlocked lesson is shown in the finished style with a practice arrow
        if (model.isExpired && model.studyStatus == Status.Unlocked){
            // These overwrite the Unlocked values set above. The label text is left as set
            // earlier, since it depends only on studyStatus.
            itemView.findViewById<LinearLayout>(R.id.study).setBackgroundResource(R.drawable.bg_trail_lesson_complete)
            itemView.findViewById<TextView>(R.id.study_text).setTextColor(Color.parseColor("#788295"))
            itemView.findViewById<ImageView>(R.id.study_icon_right).setImageResource(R.drawable.ic_practice_arrow)
        }
        itemView.findViewById<RelativeLayout>(R.id.ll_study_report).setOnClickListener {
            viewModel.onReportClick(model)
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        itemView.findViewById<RelativeLayout>(R.id.ll_study_report).visibility = if (model.showStudyReport){
            View.VISIBLE
        } else {
            View.GONE
        }
        // The red dot uses its own flag, separate from showStudyReport.
        itemView.findViewById<ImageView>(R.id.iv_red_dot).visibility = if (model.showStudyReportDot){
            View.VISIBLE
        } else {
            View.GONE
        }
    }

}
