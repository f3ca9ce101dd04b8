/*
 * Adds 2dp of space on the left and right of each grid cell, and `spacing` dp above and below it.
 * With spacing 18, two rows are 36dp apart and two columns are 4dp apart.
 */
package com.liulishuo.sprout.parentcenter.viewholder

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.sprout.utils.DensityUtil

class GridItemDecoration(var context: Context, dimen: Float) : RecyclerView.ItemDecoration() {
    /**
     * Read each time offsets are measured, so changing it affects the next layout pass.
     */
    var spacing = dimen
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The call to the parent class is followed by setting all four sides, so only the values
        // below take effect.
        super.getItemOffsets(outRect, view, parent, state)
        outRect.left = DensityUtil.dip2px(context, 2f)
        outRect.top = DensityUtil.dip2px(context, spacing)
        outRect.right = DensityUtil.dip2px(context, 2f)
        outRect.bottom = DensityUtil.dip2px(context, spacing)
    }
}
