/*
 * Holds one grid cell's icon and name views, looked up once when the holder is built so each bind
 * can reuse them.
 */
package com.liulishuo.sprout.parentcenter.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.sprout.R

/**
 * Description: 宫格图标 ViewHolder
 */
class PatriarchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var iconView: ImageView = view.findViewById(R.id.iv_patriarch_icon)
    var nameView: TextView = view.findViewById(R.id.tv_patriarch_name)
}
