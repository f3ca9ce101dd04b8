/*
 * Drives the parent-center RecyclerView from a list of view-type ints picked by isOnError: error
 * mode shows header, no-network and tail, while normal mode shows header, banner, grid, report
 * content, an optional bind-to-WeChat entry and tail. getItemViewType and getItemCount both read
 * that same active list, createHolder maps each type to a layout and holder class, and bindHolder
 * gives every holder the fragment, context and model. isOnError, model and context are public
 * vars, so a change to them shows only after the adapter is notified.
 */
package com.liulishuo.sprout.parentcenter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.liulishuo.sprout.R
import com.liulishuo.sprout.parentcenter.viewholder.BannerHolder
import com.liulishuo.sprout.parentcenter.viewholder.BindToWXHolder
import com.liulishuo.sprout.parentcenter.viewholder.GridEntryHolder
import com.liulishuo.sprout.parentcenter.viewholder.HeaderHolder
import com.liulishuo.sprout.parentcenter.viewholder.NoNetworkHolder
import com.liulishuo.sprout.parentcenter.viewholder.ParentBaseViewHolder
import com.liulishuo.sprout.parentcenter.viewholder.ReportContentHolder
import com.liulishuo.sprout.parentcenter.viewholder.TailHolder

class ParentCenterAdapter(
        var fragment: ParentCenterFragment,
        var context: Context?,
        var model: PatriarchCenterModel?,
        var isOnError: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Fixed list used whenever isOnError is true; it never contains TYPE_BIND_TO_WX, so
     * removeBindToWxItem does not touch it.
     */
    var errorItemTypes: List<Int> = listOf(
            TYPE_HEADER,
            TYPE_NO_NETWORK,
            TYPE_TAIL
    )

    // The bind-to-WeChat entry is only listed while its notification should be shown
    var itemTypes: List<Int> = listOf(
            TYPE_HEADER,
            TYPE_BANNER,
            TYPE_GRID,
            TYPE_REPORT_CONTENT,
            TYPE_BIND_TO_WX,
            TYPE_TAIL
    ).filter {
        // Evaluated once, when the adapter is constructed: if shouldShowNotification(context) is
        // false, TYPE_BIND_TO_WX is filtered out and the list has five entries instead of six.
        // Later changes to that setting are not re-read; only removeBindToWxItem changes the list
        // afterwards.
        !(it == TYPE_BIND_TO_WX && !BindingWxHelper.shouldShowNotification(context))
    }

    /**
     * Position indexes the active list, so item count and types stay consistent only while
     * isOnError is not changed between a notify and the layout pass.
     */
    override fun getItemViewType(position: Int) = getTypes()[position]

    override fun getItemCount() = getTypes().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because every holder comes from createHolder, which returns only
        // ParentBaseViewHolder types.
        bindHolder(holder as ParentBaseViewHolder, position)
    }

    /**
     * Turns the notification off through BindingWxHelper, then drops the entry and refreshes the
     * whole list, because the position of later rows shifts.
     */
    fun removeBindToWxItem() {
        BindingWxHelper.disableNotification(context)
        itemTypes = itemTypes.filter { it != TYPE_BIND_TO_WX }
        notifyDataSetChanged()
    }

    private fun getTypes() = if (isOnError) {
        errorItemTypes
    } else {
        itemTypes
    }

    /**
     * Unknown view types fall through to the else branch and get a tail row instead of throwing.
     */
    fun createHolder(parent: ViewGroup, viewType: Int): ParentBaseViewHolder = if (isOnError) {
        when (viewType) {
            // The error-mode header is built with onError = true, unlike the normal-mode header.
            TYPE_HEADER -> HeaderHolder(
                    LayoutInflater
                            .from(parent.context)
                            .inflate(R.layout.parent_item_header, parent, false),
                    onError = true
            )
            TYPE_NO_NETWORK -> NoNetworkHolder(
                    LayoutInflater
                            .from(parent.context)
                            .inflate(R.layout.parent_item_error, parent, false))
            else -> TailHolder(
                    LayoutInflater
                            .from(parent.context)
                            .inflate(R.layout.parent_item_tail, parent, false))
        }
    } else {
        when (viewType) {
            TYPE_HEADER -> HeaderHolder(
                    LayoutInflater
                            .from(parent.context)
                            .inflate(R.layout.parent_item_header, parent, false))
            TYPE_BANNER -> BannerHolder(
                    LayoutInflater
                            .from(parent.context)
                            .inflate(R.layout.parent_item_banner, parent, false))
            TYPE_GRID -> GridEntryHolder(
                    LayoutInflater
                            .from(parent.context)
                            .inflate(R.layout.parent_item_grid, parent, false))
            TYPE_REPORT_CONTENT -> ReportContentHolder(
                    LayoutInflater
                            .from(parent.context)
                            .inflate(R.layout.parent_item_report_content, parent, false))
            // The holder receives this adapter, which gives it access to removeBindToWxItem.
            TYPE_BIND_TO_WX -> BindToWXHolder(
                    LayoutInflater
                            .from(parent.context)
                            .inflate(R.layout.parent_item_bind_to_wx, parent, false),
                    this
            )
            else -> TailHolder(
                    LayoutInflater
                            .from(parent.context)
                            .inflate(R.layout.parent_item_tail, parent, false))
        }
    }

    fun bindHolder(holder: ParentBaseViewHolder, position: Int) {
        // With a null context nothing is bound. The position is ignored because each holder reads
        // what it needs from the shared model.
        context?.let {
            holder.bindModel(fragment, it, model)
        }
    }

    /**
     * These values are the view types stored in the lists; they must stay distinct for the when
     * branches in createHolder to tell rows apart.
     */
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_NO_NETWORK = 1
        const val TYPE_BANNER = 2
        const val TYPE_GRID = 3
        const val TYPE_REPORT_CONTENT = 4
        const val TYPE_BIND_TO_WX = 5
        const val TYPE_TAIL = 6
    }

}
