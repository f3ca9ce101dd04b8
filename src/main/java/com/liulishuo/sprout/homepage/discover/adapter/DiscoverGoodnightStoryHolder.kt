/*
 * Holds only the passed item view for RecyclerView, with no fields.
 */
package com.liulishuo.sprout.homepage.discover.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class DiscoverGoodnightStoryHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
}
