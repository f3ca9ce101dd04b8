/*
 * Renders the parent center's no-network item; binding only wires the refresh text to the owning
 * fragment's refresh.
 */
package com.liulishuo.sprout.parentcenter.viewholder

import android.content.Context
import android.view.View
import android.widget.TextView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.parentcenter.ParentCenterFragment
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel

/**
 * Description: 无网络 holder
 */
class NoNetworkHolder(itemView: View) : ParentBaseViewHolder(itemView) {
    private val tvRefresh = itemView.findViewById<TextView>(R.id.tv_refresh)

    override fun bindModel(fragment: ParentCenterFragment, context: Context, model: PatriarchCenterModel?) {
        // The model is ignored, so even a null model gets a working refresh tap.
        tvRefresh.setOnClickListener {
            fragment.refresh()
        }
    }
}
