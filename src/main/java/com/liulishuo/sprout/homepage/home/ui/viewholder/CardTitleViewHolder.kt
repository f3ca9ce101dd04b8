/*
 * Holder for a card section heading. It finds the title TextView once and, on each bind, casts the
 * model to HomeCardTitleModel and shows its moduleTitle; it does not use the context or view
 * model.
 */
package com.liulishuo.sprout.homepage.home.ui.viewholder

import android.content.Context
import android.view.View
import android.widget.TextView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.homepage.HomeBaseModel
import com.liulishuo.sprout.homepage.HomeCardTitleModel
import com.liulishuo.sprout.homepage.home.business.HomePageViewModel

class CardTitleViewHolder(
    itemView: View
) : HomeBaseViewHolder(itemView) {

    private val titleView = itemView.findViewById<TextView>(R.id.tv_card_title)

    override fun bindModel(
        context: Context,
        viewModel: HomePageViewModel,
        model: HomeBaseModel
    ) {
        val cardTitleModel = model as HomeCardTitleModel
        titleView.text = cardTitleModel.moduleTitle
    }

}
