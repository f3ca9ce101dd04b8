/*
 * Glide-based helpers that put remote images into an ImageView, either from data binding layout
 * attributes or from direct calls in code. Each loader uses the view's context and returns early
 * or falls back when the url is null. The rounded variants add a 10 dp corner and a banner
 * placeholder.
 */
package com.liulishuo.sprout.homepage.home.utils

import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.DensityUtil

object ImageHelper {

    @BindingAdapter("imageUrl")
    @JvmStatic
    fun loadImageUrl(iv: ImageView, url: String?) {
        // A null url leaves whatever the view already shows untouched.
        if (url == null) return
        Glide.with(iv.context)
            .load(url)
            .into(iv)
    }

    @BindingAdapter("imageCornerUrl")
    @JvmStatic
    fun loadCornerImageUrl(iv: ImageView, url: String?) {
        if (url == null) return
        val options = RequestOptions()
            .placeholder(R.mipmap.img_banner_placeholder)
            .transform(RoundedCorners(DensityUtil.dip2px(iv.context, 10f)))//圆角

        Glide.with(iv.context)
            .load(url)
            .apply(options)
            .into(iv)
    }

    /**
     * Lets android:src in a layout accept a resource id bound from data.
     */
    @BindingAdapter("android:src")
    @JvmStatic
    fun setSrc(imageView: ImageView, resId: Int) {
        imageView.setImageResource(resId)
    }

    /**
     * Gives the same result as the imageCornerUrl adapter, for calling from code.
     */
    fun loadRoundedImage(iv: ImageView, url: String?) {
        if (url == null) {
            return
        }
        val options = RequestOptions()
            .placeholder(R.mipmap.img_banner_placeholder)
            .transform(RoundedCorners(DensityUtil.dip2px(iv.context, 10f)))//圆角

        Glide.with(iv.context)
            .load(url)
            .apply(options)
            .into(iv)
    }

    fun loadCircleImage(iv: ImageView, url: String?, placeId: Int) {
        // Unlike the other loaders, a null url shows the placeholder instead of leaving the view
        // as it is.
        if (url == null) {
            iv.setImageResource(placeId)
        } else {
            val options = RequestOptions
                .circleCropTransform().placeholder(placeId)
            Glide.with(iv.context).load(url).apply(options).into(iv)
        }
    }
}
