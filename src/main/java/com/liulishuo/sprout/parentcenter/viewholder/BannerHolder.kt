/*
 * Shows the parent-center banner carousel from the model's banner list and reports views and
 * clicks. A bind either hides the whole banner, or sets up the BannerView in this order: item
 * factory, click listener, a show report for the first item, page-change listener, data, and then
 * start. Each report goes through two methods, and both first check the fragment's isEventEnabled.
 * One sends a DMP map through the fragment, using the diva fields of model.bannerModel.content.
 * The other sends a Sensors event with the same identifiers and the banner's target URL.
 */
package com.liulishuo.sprout.parentcenter.viewholder

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.liulishuo.sprout.R
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.parentcenter.ParentCenterFragment
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.view.bannerview.BannerView
import com.liulishuo.sprout.view.bannerview.factory.BannerViewFactory
import com.liulishuo.sprout.view.bannerview.model.BannerContent

/**
 * @function 家长中心 Banner
 */

class BannerHolder(itemView: View) : ParentBaseViewHolder(itemView) {

    private val bannerView = itemView.findViewById<BannerView>(R.id.banner_view)
    private val bannerContainer = itemView.findViewById<ConstraintLayout>(R.id.cl_banner_container)

    override fun bindModel(patriarchFragment: ParentCenterFragment, context: Context, model: PatriarchCenterModel?) {
        // A null model returns at once, so the views keep whatever state the last bind left.
        model ?: return
        // A null or empty list hides both the container and the view, so no empty banner area
        // takes space.
        if (model.bannerList.isNullOrEmpty()) {
            bannerContainer.visibility = View.GONE
            bannerView.visibility = View.GONE
        } else {
            bannerContainer.visibility = View.VISIBLE
            bannerView.visibility = View.VISIBLE
            bannerView.setViewFactory(BannerViewFactory())
            bannerView.setOnBannerItemClickListener(object : BannerView.OnBannerItemClickListener {
                override fun onBannerItemClick(data: Any?) {
                    if (data != null) {
                        // This cast assumes the view only delivers BannerContent items. The click
                        // then reports to both channels before routing to targetUrl.
                        data as BannerContent
                        reportDmpEvent("click_advertising", patriarchFragment, data, model)
                        reportSensorsEvent("ParentCenterClick", patriarchFragment, data, model)
                        PageRouter.openNativePage(context, data.targetUrl)
                    }
                }

            })
            // The first item is reported as shown when the banner is bound. Later pages are
            // reported by the page listener below.
            reportDmpEvent("view_advertising", patriarchFragment, model.bannerList!![0], model)
            reportSensorsEvent("ParentCenterSourceShow", patriarchFragment, model.bannerList!![0], model)
            bannerView.setOnBannerPageChangeListener(object: BannerView.OnBannerPageChangeListener {
                override fun onBannerPageSelected(p: Int) {
                    // p indexes the list from the model captured in this bind. For example, p = 2
                    // reports bannerList[2].
                    reportDmpEvent("view_advertising", patriarchFragment, model.bannerList!![p], model)
                    reportSensorsEvent("ParentCenterSourceShow", patriarchFragment, model.bannerList!![p], model)

                }
            })
            // Data is set and the carousel started only after all listeners are in place.
            bannerView.setDataList(model.bannerList!!)
            bannerView.start()
        }
    }

    private fun reportDmpEvent(
        eventId: String,
        patriarchFragment: ParentCenterFragment,
        bannerContent: BannerContent,
        model: PatriarchCenterModel
    ) {
        if (patriarchFragment.isEventEnabled()) {
            val modelContent = model.bannerModel.content
            patriarchFragment.trackEventWithMap(
                    eventId,
                    mapOf(
                            "uri" to bannerContent.targetUrl,
                            "diva_resource_id" to (modelContent?.resourceId.toString()),
                            "diva_box_id" to (modelContent?.identifiers?.diva_box_id ?: ""),
                            "diva_strategy_id" to (modelContent?.strategyId.toString())
                    )
            )
        }
    }

    private fun reportSensorsEvent(
        eventId: String,
        patriarchFragment: ParentCenterFragment,
        bannerContent: BannerContent,
        model: PatriarchCenterModel
    ) {
        if (patriarchFragment.isEventEnabled()) {
            SensorsEventHelper.createSensorsDevaEvent(eventId)
                .setIdentifiers(model.bannerModel.content?.identifiers)
                .setUri(bannerContent.targetUrl)
                .track()
        }
    }
}
