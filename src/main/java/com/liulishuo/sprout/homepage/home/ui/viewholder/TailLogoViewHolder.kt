/*
 * The tail logo row binds nothing: its view shows whatever the inflated layout holds, and both the
 * model and view model are ignored.
 */
package com.liulishuo.sprout.homepage.home.ui.viewholder

import android.content.Context
import android.view.View

import com.liulishuo.sprout.homepage.HomeBaseModel
import com.liulishuo.sprout.homepage.home.business.HomePageViewModel

class TailLogoViewHolder(itemView: View) : HomeBaseViewHolder(itemView) {
    override fun bindModel(context: Context, viewModel: HomePageViewModel, model: HomeBaseModel) {
    }
}
