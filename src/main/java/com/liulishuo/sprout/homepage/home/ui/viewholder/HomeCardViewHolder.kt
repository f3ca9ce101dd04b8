/*
 * Fills a standard course card row from a HomeCardModel and wires up its click. The views are
 * looked up once, in the field initializers. bindModel then runs on every bind or rebind: it
 * resizes the tag images on tablets, loads the rounded icon and splits the price into whole and
 * decimal parts. It also sizes the title and intro against the screen width, chooses which of the
 * tag, remark and buy button to show, and reports the card as shown to the view model. The click
 * handler logs to two analytics helpers before passing the target URL to the view model.
 */
package com.liulishuo.sprout.homepage.home.ui.viewholder

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.homepage.HomeBaseModel
import com.liulishuo.sprout.homepage.HomeCardModel
import com.liulishuo.sprout.homepage.home.business.HomePageViewModel
import com.liulishuo.sprout.homepage.home.utils.ImageHelper
import com.liulishuo.sprout.launcher.isPadDevice
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.sprout.utils.onClick

class HomeCardViewHolder(itemView: View) : HomeBaseViewHolder(itemView) {
    private val cardItemView: View = itemView.findViewById(R.id.v_card_item)
    private val iconImage: ImageView = itemView.findViewById(R.id.iv_card_icon)
    private val courseNameText: TextView = itemView.findViewById(R.id.tv_card_course_name)
    private val courseIntroText: TextView = itemView.findViewById(R.id.tv_card_course_intro)
    private val coursePriceText: TextView = itemView.findViewById(R.id.tv_card_course_price)
    private val coursePriceDecimalsText: TextView = itemView.findViewById(R.id.tv_card_course_price_decimals)
    private val historyPriceText: TextView = itemView.findViewById(R.id.tv_card_history_price)
    private val toBuyLayout: RelativeLayout = itemView.findViewById(R.id.rl_to_buy)
    private val toBuyText: TextView = itemView.findViewById(R.id.tv_to_buy)
    private val tagImage: ImageView = itemView.findViewById(R.id.iv_card_tag)
    private val remarkImage: ImageView = itemView.findViewById(R.id.iv_card_remark)
    @SuppressLint("SetTextI18n")
    override fun bindModel(context: Context, viewModel: HomePageViewModel, model: HomeBaseModel) {
        // Throws ClassCastException for any other model type, so only HomeCardModel rows may be
        // bound through this holder.
        val cardModel = model as HomeCardModel

        // Tablets get fixed, larger tag and remark sizes; on phones the sizes from the layout are
        // left untouched.
        if (isPadDevice(context)) {
            tagImage.layoutParams.width = DensityUtil.dip2px(context, 54.0f)
            tagImage.layoutParams.height = DensityUtil.dip2px(context, 24.0f)
            remarkImage.layoutParams.width = DensityUtil.dip2px(context, 78.0f)
            remarkImage.layoutParams.height = DensityUtil.dip2px(context, 24.0f)
        }

        Glide.with(iconImage)
            .load(cardModel.card.phoneImageUrl)
            .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(DensityUtil.dip2px(context, 12.0f))))
            .into(iconImage)
        cardModel.card.price.let {
            if (it.contains(".")) {
                coursePriceDecimalsText.visibility = View.VISIBLE
                // For "39.90" this gives ["39", "90"], shown as "39." plus "90". A price of "39."
                // gives an empty decimals part, and anything after a second dot is dropped.
                val priceModels = it.split(".")
                try {
                    coursePriceText.text = priceModels[0] + "."
                    coursePriceDecimalsText.text = priceModels[1]
                } catch (e: Throwable) {
                }
            } else {
                coursePriceDecimalsText.visibility = View.GONE
                coursePriceText.text = it
            }
        }
        tagImage.visibility = if (cardModel.card.tagImageUrl.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        ImageHelper.loadImageUrl(tagImage,cardModel.card.tagImageUrl)
        // The title loses 56dp more width when a tag image is present. On a 1080 px screen at
        // density 3, 196dp is 588 px, which leaves 492 px for the title, versus 324 px with a tag.
        val remainWidth = if (cardModel.card.tagImageUrl.isNullOrEmpty()) 196.0f else 252.0f
        courseNameText.layoutParams.width = DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, remainWidth)
        courseNameText.text = cardModel.card.title
        courseIntroText.layoutParams.width = DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 196.0f)
        courseIntroText.text = cardModel.card.contentDesc
        // Cleared first because holders are reused, so a card without a history price does not
        // show the previous card's price.
        historyPriceText.text = ""
        cardModel.card.historyPrice?.let {
            historyPriceText.text = "¥$it"
            // Assigning flags replaces every flag, which also clears anti-aliasing; the next line
            // turns it back on.
            historyPriceText.paint.let { paint ->
                paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
            }
            historyPriceText.paint.isAntiAlias = true
        }
        if (cardModel.card.remarkImageUrl.isNullOrEmpty()) {
            remarkImage.visibility = View.GONE
        } else {
            remarkImage.visibility = View.VISIBLE
            ImageHelper.loadImageUrl(remarkImage,cardModel.card.remarkImageUrl)
        }
        // The buy button shows only when there is neither a tag nor a remark image and the button
        // text is non-empty.
        if (cardModel.card.remarkImageUrl.isNullOrEmpty() && cardModel.card.tagImageUrl.isNullOrEmpty() && !cardModel.card.buttonText.isNullOrEmpty()) {
            toBuyLayout.visibility = View.VISIBLE
            toBuyText.text = cardModel.card.buttonText
        } else {
            toBuyLayout.visibility = View.GONE
        }

        // Runs on every bind, so a card scrolled back into view is reported again.
        viewModel.onCardItemShow(cardModel.card.targetUrl)
        // The listener is replaced on each bind and captures this cardModel, so a click always
        // reports the card currently bound.
        cardItemView.onClick {
            UmsHelper.trackAction("click_in_course_list", mapOf(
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
