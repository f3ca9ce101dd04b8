/*
 * Binds the trail session header row. On each bind it asks the view model to refresh its plan and
 * warm-up state. It then shows or hides the two red dots from the model's flags. Clicks on the
 * warm-up and plan buttons go to the view model first, then to two click-tracking helpers.
 */
package com.liulishuo.sprout.trailsession.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.liulishuo.sprout.R
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.ItemViewHolder
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class HeaderViewHolder(context: Context, parent: ViewGroup) :
        ItemViewHolder<ITrailHeaderViewModel, ItemModel.TrailSessionHeader>(
                LayoutInflater.from(context).inflate(R.layout.item_trail_session_header,
                        parent, false)) {

    override fun bind(context: Context, viewModel: ITrailHeaderViewModel, model: ItemModel.TrailSessionHeader) {
        // Both refresh calls run on every bind, including each time a recycled row is rebound.
        viewModel.refreshPlanState()
        viewModel.refreshWarmUpState()
        itemView.findViewById<ImageView>(R.id.warmUpRedDot).visibility = if(model.showWarmUpRedDot) View.VISIBLE else View.GONE
        // The listener is replaced on every bind, so clicks reach the view model passed in the
        // latest bind.
        itemView.findViewById<LinearLayout>(R.id.btnWarmUp).setOnClickListener {
            viewModel.onWarmUpClick()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        itemView.findViewById<ImageView>(R.id.planRedDot).visibility = if(model.showPlanRedDot) View.VISIBLE else View.GONE
        itemView.findViewById<LinearLayout>(R.id.btnPlan).setOnClickListener {
            viewModel.onPlanClick()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

}
