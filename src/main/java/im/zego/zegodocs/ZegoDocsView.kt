package im.zego.zegodocs

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The docs view the app puts under a whiteboard: it shows the pages of one file of the docs
 * service, PPT in a web page and other documents as page images. [ZegoDocsViewImpl], filling this
 * view, does the work.
 */
class ZegoDocsView private constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    private val impl: ZegoDocsViewImpl
) : FrameLayout(context, attrs, defStyleAttr), IZegoDocsView by impl {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        this(context, attrs, defStyleAttr, ZegoDocsViewImpl(context))

    init {
        addView(impl, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Plays a PPT animation that arrived from the room; a missing command plays nothing. */
    override fun playAnimation(animationInfo: String?) {
        if (animationInfo != null) {
            impl.playAnimation(animationInfo)
        }
    }
}
