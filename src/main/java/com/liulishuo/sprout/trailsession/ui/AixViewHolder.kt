/*
 * Fills one trail-session row from an ItemModel.TrailSessionAix. bindAixItem first sets the shared
 * state: level title, cover, the study and practice buttons with their stars, and the report
 * entry. It then sets the study label, the study top margin and practice visibility for the yclass
 * layout or the default layout. Last, it restyles the study button when the item is expired but
 * unlocked. Order matters: each later step overwrites values that bindCommonView set. Taps on the
 * study, practice and report views go back to ITrailSessionAixViewModel.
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
import com.liulishuo.sprout.adapter.IViewModel
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.ItemViewHolder
import com.liulishuo.sprout.utils.DensityUtil

/**
 * Inflates item_trail_session_aix without attaching it to the parent, so the list decides where
 * the row goes.
 */
class AixViewHolder(context: Context, parent: ViewGroup) :
    ItemViewHolder<IViewModel, ItemModel>(LayoutInflater.from(context).inflate(R.layout.item_trail_session_aix, parent, false)) {

    override fun bind(context: Context, model: IViewModel, itemModel: ItemModel) {
        // Unchecked casts: any other model or item type throws ClassCastException here.
        bindAixItem(context, model as ITrailSessionAixViewModel, itemModel as ItemModel.TrailSessionAix)
    }

    /**
     * Sets every view to match the current item on each bind. A recycled row keeps whatever the
     * previous item set unless it is overwritten here.
     */
    private fun bindCommonView(context: Context, viewModel: ITrailSessionAixViewModel, itemModel: ItemModel.TrailSessionAix) {
        // Tags the row with the item id so other code can find it from the view.
        itemView.tag = itemModel.id
        // The level title is greyed out only when both study and practice are Locked. One unlocked
        // part is enough to use the normal background.
        if (itemModel.studyStatus == ItemModel.Status.Locked && itemModel.practiceStatus == ItemModel.Status.Locked) {
            itemView.findViewById<TextView>(R.id.level_title).setBackgroundResource(R.drawable.bg_level_title_disable)
        } else {
            itemView.findViewById<TextView>(R.id.level_title).setBackgroundResource(R.drawable.bg_level_title)
        }
        itemView.findViewById<TextView>(R.id.level_title).text = itemModel.levelTitle
        itemView.findViewById<TextView>(R.id.title_view).text = itemModel.title
        // Center-crops the cover first, then rounds its corners, using the shared requestOptions.
        Glide.with(context)
            .load(itemModel.coverUrl)
            .apply(requestOptions)
            .into(itemView.findViewById<ImageView>(R.id.cover))

        itemView.findViewById<LinearLayout>(R.id.study).setOnClickListener {
            viewModel.onAixItemAction(itemModel)
        }
        // The three when blocks on studyStatus cover every Status value, so background, text color
        // and icon always change together.
        itemView.findViewById<LinearLayout>(R.id.study)
            .setBackgroundResource(when (itemModel.studyStatus) {
                ItemModel.Status.Locked -> R.drawable.bg_trail_lesson_disable
                ItemModel.Status.Unlocked -> R.drawable.bg_trail_lesson_unlock
                ItemModel.Status.Finished -> R.drawable.bg_trail_lesson_complete
            })
        itemView.findViewById<TextView>(R.id.study_text)
            .setTextColor(when (itemModel.studyStatus) {
                ItemModel.Status.Locked -> Color.parseColor("#B5B7BC")
                ItemModel.Status.Unlocked -> Color.parseColor("#FFFFFF")
                ItemModel.Status.Finished -> Color.parseColor("#788295")
            })
        itemView.findViewById<ImageView>(R.id.study_icon_right)
            .setImageResource(when (itemModel.studyStatus) {
                ItemModel.Status.Locked -> R.drawable.ic_lock
                ItemModel.Status.Unlocked -> R.drawable.ic_study_arrow
                ItemModel.Status.Finished -> R.drawable.ic_study_circle
            })


        itemView.findViewById<LinearLayout>(R.id.practice).setOnClickListener {
            viewModel.onAixPracticeClick(itemModel)
        }
        // Practice uses one background for Unlocked and Finished. Only Locked looks different.
        itemView.findViewById<LinearLayout>(R.id.practice).setBackgroundResource(when (itemModel.practiceStatus) {
            ItemModel.Status.Locked -> R.drawable.bg_trail_lesson_disable
            ItemModel.Status.Unlocked, ItemModel.Status.Finished -> R.drawable.bg_trail_lesson_complete
        })
        // Finished practice gets the retry label. Locked and Unlocked share the other label.
        if (itemModel.practiceStatus == ItemModel.Status.Finished) {
            itemView.findViewById<TextView>(R.id.practice_text).text = "重新练习"
        } else {
            itemView.findViewById<TextView>(R.id.practice_text).text = "去练习"
        }

        itemView.findViewById<TextView>(R.id.practice_text)
            .setTextColor(when (itemModel.practiceStatus) {
                ItemModel.Status.Locked -> Color.parseColor("#B5B7BC")
                else -> Color.parseColor("#788295")
            })
        when (itemModel.practiceStatus) {
            ItemModel.Status.Locked -> {
                itemView.findViewById<LinearLayout>(R.id.practice_star).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.practice_icon_right).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.practice_icon_right).setImageResource(R.drawable.ic_lock)
            }
            // Resets every star to disabled even though the row is hidden, so a recycled row from
            // a Finished item shows no stale stars later.
            ItemModel.Status.Unlocked -> {
                itemView.findViewById<LinearLayout>(R.id.practice_star).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.practice_icon_right).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.practice_icon_right).setImageResource(R.drawable.ic_practice_arrow)
                for (i in 0 until itemView.findViewById<LinearLayout>(R.id.practice_star).childCount) {
                    (itemView.findViewById<LinearLayout>(R.id.practice_star).getChildAt(i) as ImageView)
                        .setImageResource(R.drawable.ic_practice_star_disable)
                }
            }
            ItemModel.Status.Finished -> {
                itemView.findViewById<LinearLayout>(R.id.practice_star).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.practice_icon_right).visibility = View.GONE
                for (i in 0 until itemView.findViewById<LinearLayout>(R.id.practice_star).childCount) {
                    val view = itemView.findViewById<LinearLayout>(R.id.practice_star).getChildAt(i) as ImageView
                    // Lights the first starCount children. For example, starCount 2 with three
                    // star views gives lit, lit, disabled. A starCount of zero or below leaves all
                    // of them disabled. A starCount above the child count lights all of them.
                    if (i < itemModel.starCount) {
                        view.setImageResource(R.drawable.ic_practice_star)
                    } else {
                        view.setImageResource(R.drawable.ic_practice_star_disable)
                    }
                }
            }
        }

        // The report view calls onAixRetryClick, not a report callback.
        itemView.findViewById<RelativeLayout>(R.id.ll_study_report).setOnClickListener {
            viewModel.onAixRetryClick(itemModel)
        }
        // Report visibility and its dot are driven by separate flags, so the dot can be set even
        // while the report row is hidden.
        itemView.findViewById<RelativeLayout>(R.id.ll_study_report).visibility = if (itemModel.showStudyReport) {
            View.VISIBLE
        } else {
            View.GONE
        }
        itemView.findViewById<ImageView>(R.id.iv_red_dot).visibility = if (itemModel.showStudyReportDot) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * In the yclass layout the practice button is hidden, and a finished study shows the replay
     * label. The study button is pushed down 27dp, converted to pixels for the device density.
     */
    private fun bindYClassLayout(context: Context, itemModel: ItemModel.TrailSessionAix) {
        itemView.findViewById<LinearLayout>(R.id.practice).visibility = View.GONE
        if (itemModel.studyStatus == ItemModel.Status.Finished) {
            itemView.findViewById<TextView>(R.id.study_text).text = "查看回放"
        } else {
            itemView.findViewById<TextView>(R.id.study_text).text = "去学习"
        }
        (itemView.findViewById<LinearLayout>(R.id.study).layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            DensityUtil.dip2px(context, 27f)
    }

    /**
     * Undoes the yclass changes: restores a zero top margin and shows practice again. A recycled
     * row that last showed a yclass item is then correct.
     */
    private fun bindDefaultLayout(viewModel: ITrailSessionAixViewModel, itemModel: ItemModel.TrailSessionAix) {
        if (itemModel.studyStatus == ItemModel.Status.Finished) {
            itemView.findViewById<TextView>(R.id.study_text).text = "重新学习"
        } else {
            itemView.findViewById<TextView>(R.id.study_text).text = "去学习"
        }
        (itemView.findViewById<LinearLayout>(R.id.study).layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
        itemView.findViewById<LinearLayout>(R.id.practice).visibility = View.VISIBLE
    }

    fun bindAixItem(context: Context, viewModel: ITrailSessionAixViewModel, itemModel: ItemModel.TrailSessionAix) {
        bindCommonView(context, viewModel, itemModel)
        // Any class type other than yclass gets the default layout.
        if (itemModel.studyClassType == ItemModel.AixClassType.yclass) {
            bindYClassLayout(context, itemModel)
        } else {
            bindDefaultLayout(viewModel, itemModel)
        }
        // Runs after the layout step so its styling wins. An expired item that is still Unlocked
        // gets the finished background, the muted text color and the practice arrow, while keeping
        // its label.
        if (itemModel.isExpired && itemModel.studyStatus == ItemModel.Status.Unlocked) {
            itemView.findViewById<LinearLayout>(R.id.study)
                .setBackgroundResource(R.drawable.bg_trail_lesson_complete)
            itemView.findViewById<TextView>(R.id.study_text).setTextColor(Color.parseColor("#788295"))
            itemView.findViewById<ImageView>(R.id.study_icon_right)
                .setImageResource(R.drawable.ic_practice_arrow)
        }
        // Both callbacks run on every bind, not on a tap, so they fire each time this row is shown
        // or rebound.
        viewModel.onAixItemClick(itemModel)
        viewModel.onAixReportClick(itemModel)
    }

    /**
     * Built once per holder when it is constructed, using the constructor's context to convert the
     * 8dp corner radius. It is ready before any bind call uses it.
     */
    private val requestOptions = RequestOptions()
        .transform(
            CenterCrop(),
            RoundedCorners(DensityUtil.dip2px(context, 8f))
        )
}
