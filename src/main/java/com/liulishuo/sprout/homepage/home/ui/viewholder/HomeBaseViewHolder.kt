/*
 * Gives every home list row one binding entry point, bindModel, which receives the context, the
 * page view model and the row's base-typed model.
 */
package com.liulishuo.sprout.homepage.home.ui.viewholder

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.liulishuo.sprout.homepage.HomeBaseModel
import com.liulishuo.sprout.homepage.home.business.HomePageViewModel

abstract class HomeBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindModel(context: Context, viewModel: HomePageViewModel, model: HomeBaseModel)
}
