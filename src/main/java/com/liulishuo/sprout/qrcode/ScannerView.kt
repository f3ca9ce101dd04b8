/*
 * A RelativeLayout overlay for the scanner screen. It inflates its own layout, forwards taps on
 * the album button to a listener, and moves a scan-line indicator downward in a loop. The activity
 * starts the animation when scanning begins and clears it through onPause or onCancel when
 * scanning stops.
 */
package com.liulishuo.sprout.qrcode

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.view_scanner.view.*

class ScannerView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(
        context,
        attrs
) {

    // Null until the host sets it, so album taps before then only get tracked.
    private var onScanClickListener: OnScanClickListener? = null

    fun setOnScanClickListener(listener: OnScanClickListener) {
        onScanClickListener = listener
    }

    // Time in milliseconds for one sweep of the indicator.
    private val scanDuration = 2500L

    init {
        View.inflate(context, R.layout.view_scanner, this)
        iv_to_album.setOnClickListener { view ->
            onScanClickListener?.onScanAlbumClick()
            HookActionEvent.trackViewClick(view)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }

    fun startIndicatorAnimation(): ImageView {
        val indicator = iv_scan_indicator
        // Clearing first stops an animation from an earlier start, so a restart doesn't stack two
        // animations.
        indicator.clearAnimation()
        // The move is relative: the end point is the start plus the pixel value DensityUtil.dip2px
        // gives for 320, so the travel distance is bottomY - topY, whatever the top is.
        val topY = indicator.top.toFloat()
        val bottomY = topY +
            DensityUtil.dip2px(indicator.getContext(), 320f).toFloat()
        val animation = TranslateAnimation(0f, 0f, 0f, bottomY - topY)
        animation.interpolator = LinearInterpolator()
        // RESTART with INFINITE repeats makes the line jump back to the top after each 2500 ms
        // sweep, instead of bouncing.
        animation.repeatMode = Animation.RESTART
        animation.repeatCount = Animation.INFINITE
        animation.duration = scanDuration
        indicator.animation = animation
        return indicator
    }

    fun onPause() {
        iv_scan_indicator.clearAnimation()
    }

    fun onCancel() {
        iv_scan_indicator.clearAnimation()
    }

    interface OnScanClickListener {
        fun onScanAlbumClick()
    }
}
