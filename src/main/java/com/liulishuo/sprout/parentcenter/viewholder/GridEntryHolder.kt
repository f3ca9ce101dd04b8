/*
 * Shows the parent-center entry grid, with four columns and one tile per GridContent, and reports
 * its items. The first bind builds a PatriarchAdapter with a click listener, a spacing decoration
 * and a grid layout. Later binds only swap the adapter's contents. The click listener is created
 * once, so it reads the fragment, context and model from fields that every bind overwrites.
 */
package com.liulishuo.sprout.parentcenter.viewholder

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.parentcenter.ParentCenterFragment
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel
import com.liulishuo.sprout.parentcenter.ShadowBackground
import com.liulishuo.sprout.parentcenter.contract.GridContent
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper

/**
 * @function 入口
 */

class GridEntryHolder(itemView: View) : ParentBaseViewHolder(itemView) {
    /**
     * Kept between binds so the decoration and layout manager are added only once. Adding them
     * again would stack extra item spacing.
     */
    private var adapter: PatriarchAdapter? = null
    private val gridRecyclerView: RecyclerView = itemView.findViewById(R.id.rv_grid_entry)
    private val gridRoot: FrameLayout = itemView.findViewById(R.id.fl_grid_root)

    private val shadowBackground = itemView.findViewById<ShadowBackground>(R.id.sb_grid_bg)
    private var boundFragment: ParentCenterFragment? = null
    private var boundContext: Context? = null
    private var boundModel: PatriarchCenterModel? = null

    override fun bindModel(
        patriarchFragment: ParentCenterFragment,
        context: Context,
        model: PatriarchCenterModel?,
    ) {
        model ?: return
        // These fields are stored before any early return, so clicks always use the most recent
        // bind.
        boundFragment = patriarchFragment
        boundContext = context
        boundModel = model
        // Null grid data hides the list, its root and the shadow background together. The next
        // line then stops before touching the adapter.
        gridRecyclerView.visibility = if (model.gridList.data == null) View.GONE else View.VISIBLE
        gridRoot.visibility = if (model.gridList.data == null) View.GONE else View.VISIBLE
        shadowBackground.visibility = if (model.gridList.data == null) View.GONE else View.VISIBLE

        val totalList = model.gridList.data ?: return
        gridRecyclerView.isFocusableInTouchMode = false
        gridRecyclerView.requestFocus()
        // A new adapter is also built when the RecyclerView has lost its adapter, not only on the
        // first bind.
        if (adapter == null || gridRecyclerView.adapter == null) {
            adapter = PatriarchAdapter(context)
            // The listener reads the model, fragment and context of the latest bind.
            adapter?.setOnItemClickListenerNotNull(object : PatriarchAdapter.OnItemClickListener {
                override fun onItemClick(gridContent: GridContent) {
                    // If the holder has not been bound yet, a click does nothing.
                    val patriarchFragment = boundFragment ?: return
                    val context = boundContext ?: return
                    // This DMP click is sent through the fragment without the isEventEnabled
                    // check. The Sensors report below is checked.
                    patriarchFragment.trackEventWithMap("click_check_resource", mapOf("title" to gridContent.title, "url" to gridContent.targetUrl))
                    if (patriarchFragment.isEventEnabled()) {
                        val identifiers = boundModel?.gridList?.identifiers
                        reportSensorsEvent("ParentCenterClick", gridContent, identifiers)
                    }
                    PageRouter.openNativePage(context, gridContent.targetUrl)
                }
            })
            gridRecyclerView.addItemDecoration(GridItemDecoration(context, 18F))
            gridRecyclerView.layoutManager = GridLayoutManager(context, 4)
            adapter?.addAll(totalList)
            gridRecyclerView.adapter = adapter
        } else {
            // On a rebind the contents are cleared and refilled, then the whole grid is redrawn.
            adapter?.clear()
            adapter?.addAll(totalList)
            adapter?.notifyDataSetChanged()
        }
        // Each bind reports every item as shown, so rebinding the same model sends the show events
        // again.
        if (patriarchFragment.isEventEnabled()) {
            model.gridList?.data?.forEach {
                reportSensorsEvent("ParentCenterSourceShow", it, model.gridList?.identifiers)
            }
        }
    }

    private fun reportSensorsEvent(
        eventId: String,
        gridContent: GridContent,
        identifiers: DMPManager.IdentifiersInternal?
    ) {
        SensorsEventHelper.createSensorsDevaEvent(eventId)
            .setIdentifiers(identifiers)
            .setUri(gridContent.targetUrl)
            .track()
    }
}
