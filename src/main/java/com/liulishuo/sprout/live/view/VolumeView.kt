/*
 * Mic indicator that layers a mic icon with a volume icon and shows loudness by clipping the
 * volume icon from the top, so more of it appears as the level rises. Muting hides the volume icon
 * and swaps the mic image, and unmuting brings it back at level zero.
 */
package com.liulishuo.sprout.live.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.DensityUtil
import kotlin.math.min

class VolumeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val volumeMargin = DensityUtil.dip2px(context, 6f)
    private val micIcon: ImageView
    private val volumeIcon: ImageView

    private val clipRect = Rect()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_volume, this)
        micIcon = findViewById(R.id.mic_view)
        volumeIcon = findViewById(R.id.volume_view)
        setVolume(0.0)
    }

    fun setVolume(volume: Double) {
        // 音量30及以上显示满格，从顶部裁剪音量图标
        val volumeValue = (30 - volume) / 30
        val level = min(1.0, volumeValue)
        // Uses the last measured size. Before the first measure pass this is 0, which gives an
        // empty clip rect and hides the volume icon entirely.
        val maxLevel = measuredHeight
        val top = (maxLevel - volumeMargin) * level
        clipRect.left = 0
        clipRect.top = top.toInt()
        clipRect.right = measuredWidth
        clipRect.bottom = measuredHeight
        volumeIcon.clipBounds = clipRect
    }

    fun setMicOn(isOn: Boolean) {
        if (isOn) {
            volumeIcon.visibility = View.VISIBLE
            micIcon.setImageResource(R.drawable.ic_mic_normal)
            setVolume(0.0)
        } else {
            volumeIcon.visibility = View.GONE
            micIcon.setImageResource(R.drawable.ic_mic_mute)
        }
    }
}
