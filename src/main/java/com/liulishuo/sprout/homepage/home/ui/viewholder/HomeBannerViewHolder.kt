/*
 * Holder for the home banner carousel. Each bind configures the BannerView with a factory, a click
 * listener, the model's contents and its auto-scroll flag, then starts it and registers a
 * page-change listener. Clicks open the item's targetUrl, and both clicks and page selections emit
 * analytics. The model's abType picks the path: "origin" logs advertising events to UMS, and any
 * other value logs banner events to UMS plus a Sensors event. Every logging method returns early
 * while HomeFragment.isUserVisible() is false.
 */
package com.liulishuo.sprout.homepage.home.ui.viewholder

import android.content.Context
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.homepage.HomeBannerModel
import com.liulishuo.sprout.homepage.HomeBaseModel
import com.liulishuo.sprout.homepage.home.business.HomePageViewModel
import com.liulishuo.sprout.homepage.home.guide.GuideViewHelper
import com.liulishuo.sprout.homepage.home.ui.HomeFragment
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.view.bannerview.BannerView
import com.liulishuo.sprout.view.bannerview.factory.BannerViewFactory
import com.liulishuo.sprout.view.bannerview.model.BannerContent

class HomeBannerViewHolder(itemView: View) : HomeBaseViewHolder(itemView) {

  /**
   * Assigned first in bindModel. The listeners and logging methods read this field rather than the
   * parameter, so after a rebind they use the latest model.
   */
  private lateinit var homeBannerModel: HomeBannerModel

  private val bannerView: BannerView = itemView.findViewById(R.id.banner_view)

  override fun bindModel(context: Context, viewModel: HomePageViewModel, model: HomeBaseModel) {
    homeBannerModel = model as HomeBannerModel
    bannerView.setViewFactory(BannerViewFactory())
    bannerView.setOnBannerItemClickListener(object : BannerView.OnBannerItemClickListener {
      override fun onBannerItemClick(data: Any?) {
        val bannerContent = data as BannerContent
        PageRouter.openNativePage(context, bannerContent.targetUrl)
        if (homeBannerModel.abType == "origin") {
          logAdvertisingUms("click_advertising", bannerContent)
        } else {
          logBannerUms("click_banner", bannerContent)
          trackBannerSensors("LearningPageClick", bannerContent)
        }
      }
    })
    bannerView.setDataList(homeBannerModel.bannerContents)
    bannerView.setAuto(homeBannerModel.enableBannerAutoScroll)
    bannerView.start()
    // post defers passing the view to GuideViewHelper until a later main-thread message, after
    // this bind has returned.
    bannerView.post {
      GuideViewHelper.setBannerView(bannerView, 12f)
    }

    // 切换页面时上报展示埋点
    bannerView.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageSelected(position: Int) {
        if (homeBannerModel.abType == "origin") {
          // position indexes bannerContents directly, so pager positions must map one-to-one onto
          // that list.
          logAdvertisingUms("view_advertising", homeBannerModel.bannerContents[position])
        } else {
          logBannerUms("show_banner", homeBannerModel.bannerContents[position])
          trackBannerSensors("LearningPageSourceShow", homeBannerModel.bannerContents[position])
        }
      }

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      }

      override fun onPageScrollStateChanged(state: Int) {
      }
    })
  }

  /**
   * banner埋点
   */
  fun logBannerUms(action: String, bannerContent: BannerContent?) {
    if (!HomeFragment.isUserVisible()) {
      return
    }

    // content为list，只关注第一个内容
    val resourceDataItem = homeBannerModel.bannerResourceData?.firstOrNull()
    val contentItem = resourceDataItem?.contents?.firstOrNull()
    // Each id becomes a string. It is empty when the resource list, its first item, its first
    // content or the id itself is missing.
    val divaStrategyId = contentItem?.strategyId?.toString() ?: ""
    val divaBoxId = resourceDataItem?.boxId?.toString() ?: ""
    val divaResourceId = contentItem?.resourceId?.toString() ?: ""

    val targetUrl = bannerContent?.targetUrl ?: ""
    UmsHelper.trackAction(
      action,
      mapOf(
        "category" to "home",
        "page_name" to "course",
        "jump_url" to targetUrl,
        "diva_strategy_id" to divaStrategyId,
        "diva_resource_id" to divaResourceId,
        "diva_box_id" to divaBoxId,
        "type" to "2"
      )
    )
  }

  fun trackBannerSensors(eventName: String, bannerContent: BannerContent?) {
    if (!HomeFragment.isUserVisible()) {
      return
    }

    // content为list，只关注第一个内容
    val resourceDataItem = homeBannerModel.bannerResourceData?.firstOrNull()
    // Same result as firstOrNull on contents: null when contents is missing or empty, and then no
    // identifiers are set.
    val contentItem = if (resourceDataItem?.contents.isNullOrEmpty()) null else resourceDataItem?.contents?.first()

    SensorsEventHelper.createSensorsDevaEvent(eventName)
      .setIdentifiers(contentItem?.identifiers)
      .setUri(bannerContent?.targetUrl).track()
  }

  /**
   * 广告位埋点
   *
   */
  fun logAdvertisingUms(action: String, bannerContent: BannerContent?) {
    if (!HomeFragment.isUserVisible()) {
      return
    }

    val targetUrl = bannerContent?.targetUrl ?: ""
    UmsHelper.trackAction(
      action,
      mapOf(
        "category" to "home",
        "page_name" to "course",
        "priority" to bannerContent?.weight.toString(),
        "user_dimension" to homeBannerModel.pkgType.toString(),
        "jump_url" to targetUrl,
        "user_login" to (UserManager.currentUser?.login ?: ""),
        "type" to "1"
      )
    )
  }

}
