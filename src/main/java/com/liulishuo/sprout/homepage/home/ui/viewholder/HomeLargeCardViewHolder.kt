/*
 * Fills a large course card row from a HomeCardModel, following the same bind steps as the
 * standard card but without tag, remark or buy views. bindModel loads the icon with a centre crop
 * plus a CustomRoundedCorner built from two 20dp values. It gives the title and intro one shared
 * width, splits the price and sets the struck-through old price. Finally it reports the card as
 * shown and installs a click handler that logs analytics, then calls the view model.
 */
package com.liulishuo.sprout.homepage.home.ui.viewholder

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.homepage.HomeBaseModel
import com.liulishuo.sprout.homepage.HomeCardModel
import com.liulishuo.sprout.homepage.home.business.HomePageViewModel
import com.liulishuo.sprout.homepage.home.utils.CustomRoundedCorner
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.sprout.utils.onClick

class HomeLargeCardViewHolder(itemView: View) : HomeBaseViewHolder(itemView) {
    private val cardItemView: View = itemView.findViewById(R.id.v_card_item)
    private val iconImage: ImageView = itemView.findViewById(R.id.iv_card_icon)
    private val courseNameText: TextView = itemView.findViewById(R.id.tv_card_course_name)
    private val courseIntroText: TextView = itemView.findViewById(R.id.tv_card_course_intro)
    private val coursePriceText: TextView = itemView.findViewById(R.id.tv_card_course_price)
    private val coursePriceDecimalsText: TextView = itemView.findViewById(R.id.tv_card_course_price_decimals)
    private val historyPriceText: TextView = itemView.findViewById(R.id.tv_card_history_price)

    @SuppressLint("SetTextI18n")
    override fun bindModel(context: Context, viewModel: HomePageViewModel, model: HomeBaseModel) {
        // Any model other than HomeCardModel makes this cast throw, so the holder must only be
        // paired with card rows.
        val cardModel = model as HomeCardModel

        Glide.with(iconImage).load(cardModel.card.phoneImageUrl).apply(
            RequestOptions()
                .transform(
                    CenterCrop(),
                    CustomRoundedCorner(context, DensityUtil.dip2px(context, 20.0f).toFloat(), DensityUtil.dip2px(context, 20.0f).toFloat())
                )
        ).into(iconImage)
        courseIntroText.text = cardModel.card.contentDesc
        courseNameText.text = cardModel.card.title

        // On a 1080 px screen at density 3, this gives (1080 - 270) * 0.72 = 583.2, truncated to
        // 583 px, which both text views share.
        val maxWidth = ((DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 90.0f)) * 0.72).toInt()
        courseNameText.layoutParams.width = maxWidth
        courseIntroText.layoutParams.width = maxWidth
        cardModel.card.price.let {
            if (it.contains(".")) {
                coursePriceDecimalsText.visibility = View.VISIBLE
                val priceModels = it.split(".")
                try {
                    coursePriceText.text = priceModels[0] + "."
                    coursePriceDecimalsText.text = priceModels[1]
                } catch (e: Throwable) {
                }
            } else {
                // Without a dot, the decimals view stays visible but is emptied, so rebinding from
                // "9.90" to "10" does not keep the "90".
                coursePriceDecimalsText.text = ""
                coursePriceText.text = it
            }
        }
        // Reset because holders are reused; otherwise a card without a history price would show
        // the previous card's price.
        historyPriceText.text = ""
        cardModel.card.historyPrice?.let {
            historyPriceText.text = "¥$it"
            // Setting flags outright drops anti-aliasing, which is why it is re-enabled just
            // below.
            historyPriceText.paint.let { paint ->
                paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
            }
            historyPriceText.paint.isAntiAlias = true
        }
        // Called on each bind, not once per card, so re-shown cards are reported again.
        viewModel.onCardItemShow(cardModel.card.targetUrl)
        cardItemView.onClick {
            UmsHelper.trackAction("click_in_course_list",mapOf(
                "category" to "home",
                "page_name" to "course",
                "title" to cardModel.card.title,
                "url" to cardModel.card.targetUrl
            ))
            SensorsEventHelper.createSensorsDevaEvent("LearningPageClick")
                .setIdentifiers(cardModel.identifiers)
                .setUri(cardModel.card.targetUrl)
                .track()
            viewModel.onCardItemClick(cardModel.card.targetUrl)
        }
    }

}
