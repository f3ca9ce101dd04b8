/*
 * Wraps the given item view for RecyclerView and adds no members.
 */
package com.liulishuo.sprout.homepage.discover.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class DiscoverGridViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
}
