/*
 * Base holder that ItemAdapter fills through bind with a typed view model and item.
 */
package com.liulishuo.sprout.adapter

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ItemViewHolder<T : IViewModel, K : ItemModel>(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    abstract fun bind(context: Context, viewModel: T, item: K)

}
