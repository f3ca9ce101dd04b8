/*
 * Holds only the given item view for RecyclerView; adds no state.
 */
package com.liulishuo.sprout.homepage.discover.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class DiscoverDailyReaderHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
}
