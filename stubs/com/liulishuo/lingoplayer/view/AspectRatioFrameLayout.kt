// Stand-in for the player library's aspect-ratio layout: the maker's player library is not served
// by any registry.
package com.liulishuo.lingoplayer.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A frame that sizes itself to a width/height ratio inside the space it is given. Resize modes:
 * 0 fit, 1 fixed width, 2 fixed height, 3 fill (ignore the ratio), 4 zoom (cover).
 */
open class AspectRatioFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var aspectRatio = 0f
    private var resizeMode = RESIZE_MODE_FIT

    /** Width divided by height; values that are not finite and positive are ignored. */
    fun setAspectRatio(widthHeightRatio: Float) {
        if (!widthHeightRatio.isFinite() || widthHeightRatio <= 0f || widthHeightRatio == aspectRatio) return
        aspectRatio = widthHeightRatio
        requestLayout()
    }

    fun getResizeMode(): Int = resizeMode

    fun setResizeMode(resizeMode: Int) {
        if (this.resizeMode == resizeMode) return
        this.resizeMode = resizeMode
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (aspectRatio <= 0f || resizeMode == RESIZE_MODE_FILL) return
        var width = measuredWidth
        var height = measuredHeight
        if (width == 0 || height == 0) return
        val difference = aspectRatio / (width.toFloat() / height) - 1
        if (abs(difference) <= 0.01f) return
        when (resizeMode) {
            RESIZE_MODE_FIXED_WIDTH -> height = (width / aspectRatio).toInt()
            RESIZE_MODE_FIXED_HEIGHT -> width = (height * aspectRatio).toInt()
            RESIZE_MODE_ZOOM -> if (difference > 0) width = (height * aspectRatio).toInt() else height = (width / aspectRatio).toInt()
            else -> if (difference > 0) height = (width / aspectRatio).toInt() else width = (height * aspectRatio).toInt()
        }
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    companion object {
        const val RESIZE_MODE_FIT = 0
        const val RESIZE_MODE_FIXED_WIDTH = 1
        const val RESIZE_MODE_FIXED_HEIGHT = 2
        const val RESIZE_MODE_FILL = 3
        const val RESIZE_MODE_ZOOM = 4
    }
}
