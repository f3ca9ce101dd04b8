/*
 * Builds each banner page as a rounded-corner image view that fills its container and loads the
 * item's image URL through Glide, showing the placeholder resource until the image arrives.
 */
package com.liulishuo.sprout.view.bannerview.factory

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.liulishuo.sprout.parentcenter.RoundCornerImageView
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.sprout.view.bannerview.BannerView
import com.liulishuo.sprout.view.bannerview.model.BannerContent

class BannerViewFactory(private val placeholderId: Int = 0) : BannerView.ViewFactory {
    override fun createView(item: Any, position: Int, container: ViewGroup): View {
        // The cast throws ClassCastException if the banner is given any item other than
        // BannerContent.
        val bannerContent = item as BannerContent
        val view = RoundCornerImageView(container.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.FIT_XY
            // Border width and corner radius are given in dp and converted to pixels for the
            // current screen density.
            borderWidth = DensityUtil.dip2px(container.context,0.4f).toFloat()
            radius = DensityUtil.dip2px(container.context,12f).toFloat()
        }
        val options = RequestOptions().placeholder(placeholderId)
        Glide.with(container.context)
            .load(
                bannerContent.imageUrl
            ).apply(options)
            .into(view)
        return view
    }

}
