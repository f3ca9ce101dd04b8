package im.zego.zegowhiteboard

import android.annotation.SuppressLint
import android.widget.FrameLayout
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewAnimationListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewScrollListener
import im.zego.zegowhiteboard.core.ScrollWhiteboardViewParent
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import im.zego.zegowhiteboard.utils.Logger

/**
 * One whiteboard of the room as the app sees it: a view to put on screen (over the docs view of
 * the whiteboard's file) plus the calls the app makes on that whiteboard. The manager builds one
 * for each whiteboard; the scrolling, scaling and drawing happen in the [ScrollWhiteboardViewParent]
 * it holds.
 */
@SuppressLint("ViewConstructor")
class ZegoWhiteboardView(private val whiteboardParent: ScrollWhiteboardViewParent) :
    FrameLayout(whiteboardParent.context) {

    init {
        // The parent keeps its own layout params: its size follows the whiteboard's aspect ratio,
        // centred in this view.
        addView(whiteboardParent)
    }

    /** The whiteboard's id, name, file and scroll state, as the room last reported them. */
    val whiteboardViewModel: ZegoWhiteboardViewModel
        get() = whiteboardParent.whiteboardViewModel

    /** Lets the user draw on this whiteboard with the manager's tool, or only scroll it. */
    fun setCanDraw(canDraw: Boolean) {
        whiteboardParent.enableMark(canDraw)
    }

    fun setScrollListener(listener: IZegoWhiteboardViewScrollListener?) {
        whiteboardParent.setScrollListener(listener)
    }

    /** Told of the PPT animation commands that others append to this whiteboard. */
    fun setAnimationListener(listener: IZegoWhiteboardViewAnimationListener) {
        whiteboardParent.setAnimationListener(listener)
    }

    /**
     * A PPT animation the docs view played here: appended to the whiteboard so that the others in
     * the room play it too.
     */
    fun playAnimation(animationInfo: String?) {
        Logger.i(Logger.KEY_VIEW, "playAnimation()", 0, whiteboardViewModel.whiteboardID.toString(), "", "animation = $animationInfo")
        whiteboardParent.appendAnimationInfo(animationInfo)
    }

    /** Scrolls this whiteboard to the given fractions and PPT step, and tells the room. */
    fun scrollTo(horizontalPercent: Float, verticalPercent: Float, currentStep: Int) {
        whiteboardParent.scrollTo(horizontalPercent, verticalPercent, currentStep)
    }
}
