/*
 * Wraps the item view for RecyclerView; holds no state of its own.
 */
package com.liulishuo.sprout.homepage.discover.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class DiscoverTitleBarViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
}
