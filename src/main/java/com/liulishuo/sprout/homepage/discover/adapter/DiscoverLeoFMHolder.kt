/*
 * Wraps an item view and carries a nullable LoopTask plus an index starting at zero.
 */
package com.liulishuo.sprout.homepage.discover.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.liulishuo.sprout.utils.LoopTask

class DiscoverLeoFMHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    var loopTask: LoopTask? = null
    var currentIndex: Int = 0
}
