/*
 * Wraps one item view for RecyclerView; its class body is empty.
 */
package com.liulishuo.sprout.homepage.discover.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class DiscoverDailyWordHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
}
