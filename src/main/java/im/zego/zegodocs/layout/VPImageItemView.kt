/*
 * Builds the view for page and rect items: a white frame with a small centered loading view under
 * a full-size image view, plus the split line set up by the parent class.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

class VPImageItemView(context: Context): SplitLineFrameLayout(context) {

    /**
     * Internal so VPAdapter can swap the bitmap and toggle this view; both are assigned in init
     * before any use.
     */
    internal lateinit var loadingView: LoadingView
    internal lateinit var imageView: ImageView

    init {
        setBackgroundColor(Color.WHITE)
        // Added before the image view, so the image view draws over it once a bitmap is set.
        addLoadingView(context, this)
        addImageView(context, this)
        initSplitLine(context, this)
    }

    private fun addImageView(context: Context, parent: ViewGroup) {
        imageView = ImageView(context)
        // CENTER_CROP fills the whole item and crops edges when the bitmap's aspect ratio differs
        // from the view's.
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        parent.addView(
                imageView,
                FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        )
    }

    private fun addLoadingView(context: Context, parent: ViewGroup) {
        loadingView = LoadingView(context)
        parent.addView(
                loadingView,
                FrameLayout.LayoutParams(
                        LayoutUtils.dpToPx(context, 14F),
                        LayoutUtils.dpToPx(context,14F)
                ).apply {
                    gravity = Gravity.CENTER
                }
        )
    }
}
