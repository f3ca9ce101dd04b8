/*
 * Caches the name text view and the clickable row layout of one wifi_item_layout row, so binding
 * skips repeated view lookups.
 */
package com.liulishuo.sprout.speakpen.connectspeakpen

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.sprout.R

class WifiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var tvWifiName: TextView = itemView.findViewById(R.id.tv_wifi_name)
    var llWifiItem: LinearLayout = itemView.findViewById(R.id.ll_wifi_item)
}
