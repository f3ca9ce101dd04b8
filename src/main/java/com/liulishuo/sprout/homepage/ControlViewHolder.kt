/*
 * Keeps the controller next to its view so that adapters can reach it when binding.
 */
package com.liulishuo.sprout.homepage

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ControlViewHolder<T : IViewController>(item: View, control: T) : RecyclerView.ViewHolder(item) {

    val controller: T = control

}
