/*
 * Hosts a whiteboard content view inside a vertical or a horizontal scroll view, sizes the content
 * so it covers the visible region, and keeps the local scroll position, the whiteboard SDK and the
 * listeners in step. Requested positions arrive as percents through scrollTo, scrollToPercent or
 * refreshWhiteboard and go through scrollToInner to the attached scroll view and the SDK's
 * graphics loader. User scrolls flow back from the inner scroll view's onScrollChanged to
 * onCBScrollChanged and the scroll listener. The first onMeasure fixes the scroll direction,
 * attaches the content and wires the scale helper, and scrollToInner does nothing until that
 * measure has run.
 */
package im.zego.zegowhiteboard.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.util.AttributeSet
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import com.zego.edu.whiteboard.ZegoWhiteboard
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import im.zego.zegowhiteboard.ZegoWhiteboardManager
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewAnimationListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewScaleListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewScrollListener
import im.zego.zegowhiteboard.model.ZegoFileInfoModel
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import im.zego.zegowhiteboard.utils.Logger
import kotlin.math.abs

/**
 * Takes the content view it will wrap, but the content is only attached to a scroll view during
 * the first onMeasure.
 */
class ScrollWhiteboardViewParent(context: Context, private val contentView: ZegoWhiteboardContentView) : FrameLayout(context) {
    /**
     * Both scroll views are built up front, but onMeasure attaches just one of them, chosen by
     * which axis the content overflows.
     */
    private val mVScrollView: VerticalWhiteboardScrollView
    private val mHScrollView: HorizontalWhiteboardScrollView
    /**
     * Stays null until onMeasure attaches a scroll view, so the scale getters fall back to factor
     * 1 and offsets 0 and dispatchDraw skips the transform.
     */
    private var mScaleHelper: ZegoScaleHelper? = null
    /**
     * One params object shared with setVisibleRegion and getMLayoutParam; while its width is
     * WRAP_CONTENT, onMeasure sizes from the measure specs, and once it holds a fixed size,
     * onMeasure uses that size instead.
     */
    private val mSelfLayoutParams: FrameLayout.LayoutParams
    private val mContentViewParam = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
    )
    /**
     * Identity matrix concatenated after the scale helper's transform in dispatchDraw; nothing
     * here changes it.
     */
    private val mMatrix = Matrix()
    /**
     * Last user scroll position as a fraction of the content size, written by onCBScrollChanged;
     * scrollX 300 on 1200 px wide content gives 0.25.
     */
    var horizontalPercent = 0f
    var verticalPercent = 0f
    var mScrollListener: IZegoWhiteboardViewScrollListener? = null
    var mAnimationListener: IZegoWhiteboardViewAnimationListener? = null
    var mScaleListener: IZegoWhiteboardViewScaleListener? = null
    /**
     * When false, both inner scroll views consume every touch without scrolling, scaling or
     * drawing.
     */
    var enableUserOperation = true
        set(value) {
            field = value
            Logger.i(
                Logger.KEY_VIEW,
                "enableUserOperation()",
                60,
                whiteboardID,
                "",
                "enableUserOperation = $value"
            )
        }
    /**
     * Set at the end of onMeasure; until then scrollToInner skips both the local scroll and the
     * SDK graphics load.
     */
    private var mContentSizeCalculated = false

    init {
        mSelfLayoutParams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        // Centers this view in its own parent while it is smaller than that parent.
        mSelfLayoutParams.gravity = Gravity.CENTER
        mVScrollView = VerticalWhiteboardScrollView(this, context)
        mHScrollView = HorizontalWhiteboardScrollView(this, context)
        layoutParams = mSelfLayoutParams
    }

    /**
     * Read through to the content view on every access, so changes the content view makes to its
     * model are seen here at once.
     */
    val whiteboardViewModel: ZegoWhiteboardViewModel
        get() = contentView.whiteboardViewModel

    private val whiteboardID: String
        private get() = whiteboardViewModel.whiteboardID.toString()

    /**
     * Calls reset(true) on the attached scale helper; before the first measure there is none and
     * the call does nothing.
     */
    fun setScaleEnabled() {
        if (mScaleHelper != null) {
            mScaleHelper!!.reset(true)
        }
    }

    /**
     * Positions from the model's stored percents and step. For file type 512 the listener is
     * called only when the local percents and the model's map to the same pixel, e.g. 0.5 and 0.5
     * on 1000 px both give 500, since scrolling to an unchanged offset does not trigger
     * onScrollChanged and the listener would otherwise hear nothing.
     */
    fun refreshWhiteboard(
        errorCode: Int,
        horizontalScrollPercent: Float,
        verticalScrollPercent: Float,
        pptStep: Int
    ) {
        val model = whiteboardViewModel
        scrollToInner(
            model.horizontalScrollPercent,
            model.verticalScrollPercent,
            model.pptStep
        )
        if (model.fileInfo.fileType == 512) {
            val scrollX = (horizontalPercent * contentView.width).toInt()
            val scrollY = (verticalPercent * contentView.height).toInt()
            val x = (model.horizontalScrollPercent * contentView.width).toInt()
            val y = (model.verticalScrollPercent * contentView.height).toInt()
            if (scrollX == x && scrollY == y && mScrollListener != null) {
                mScrollListener!!.onScroll(
                    model.horizontalScrollPercent,
                    model.verticalScrollPercent
                )
            }
        }
        contentView.dismissInputDialog()
    }

    /**
     * Turns percents into pixels against the content size, e.g. 0.25 × 1600 = 400, scrolls the
     * attached scroll view there and asks the SDK to load the graphics for that position. It
     * neither updates the model nor reports a scroll to the SDK.
     */
    private fun scrollToInner(
        horizontalScrollPercent: Float,
        verticalScrollPercent: Float,
        pptStep: Int
    ) {
        Logger.d(
            Logger.KEY_VIEW,
            "scrollToInner()",
            220,
            whiteboardID,
            "",
            "isSizeSetToSDK:$mContentSizeCalculated,horizontalPercent = $horizontalScrollPercent, verticalPercent = $verticalScrollPercent, currentStep = $pptStep"
        )
        if (mContentSizeCalculated) {
            // Child 0 is the scroll view added in onMeasure, which has run once
            // mContentSizeCalculated is true.
            getChildAt(0).scrollTo(
                (contentView.width * horizontalScrollPercent).toInt(),
                (contentView.height * verticalScrollPercent).toInt()
            )
            val whiteboardId = contentView.whiteboardViewModel.whiteboardID
            ZegoWhiteboard.getInstance().loadCurrentGraphics(
                whiteboardId,
                horizontalScrollPercent,
                verticalScrollPercent
            )
        }
    }

    fun deleteGraphic(graphicId: Long) {
        contentView.removeGraph(graphicId)
    }

    fun setGraphicZOrder(graphicId: Long, newZOrder: Long) {
        contentView.setGraphZOrder(graphicId, newZOrder)
    }

    /**
     * These graphic methods hand ids, properties and coordinates to the content view unchanged.
     */
    fun addLaserGraphic(
        graphicId: Long,
        properties: ZegoWhiteboardGraphicProperties,
        point: Point
    ) {
        contentView.updateLaserGraph(graphicId, properties, point)
    }

    fun addLineGraphic(
        graphicId: Long,
        properties: ZegoWhiteboardGraphicProperties,
        startPoint: Point,
        endPoint: Point
    ) {
        contentView.updateLineGraph(
            graphicId,
            properties,
            startPoint,
            endPoint
        )
    }

    fun addTextGraphic(
        graphicId: Long,
        properties: ZegoWhiteboardGraphicProperties,
        point: Point,
        text: String
    ) {
        contentView.updateTextGraph(graphicId, properties, point, text)
    }

    fun addPolylineGraphic(
        graphicId: Long,
        properties: ZegoWhiteboardGraphicProperties,
        points: Array<Point>
    ) {
        contentView.updatePointsGraph(graphicId, properties, points)
    }

    fun changeEllipseGraphic(
        graphicId: Long,
        properties: ZegoWhiteboardGraphicProperties,
        startPoint: Point,
        endPoint: Point
    ) {
        contentView.updateEllipseGraph(
            graphicId,
            properties,
            startPoint,
            endPoint
        )
    }

    fun changeRectGraphic(
        graphicId: Long,
        properties: ZegoWhiteboardGraphicProperties,
        startPoint: Point,
        endPoint: Point
    ) {
        contentView.updateRectGraph(
            graphicId,
            properties,
            startPoint,
            endPoint
        )
    }

    /**
     * The activity context is passed on so the content view can open its text input with it.
     */
    fun addTextInput(activityContext: Context) {
        Logger.i(
            Logger.KEY_VIEW,
            "addTextInput()",
            346,
            whiteboardID,
            "",
            "activityContext = $activityContext"
        )
        contentView.startTextInput(activityContext)
    }

    fun addText(text: String, positionX: Int, positionY: Int) {
        Logger.i(
            Logger.KEY_VIEW,
            "addText()",
            377,
            whiteboardID,
            "",
            "text=$text,positionX=$positionX,positionY:$positionY"
        )
        contentView.addTextAt(text, positionX, positionY)
    }

    /**
     * Toggles the content view's touch flag, which isContentEditable reads to decide whether
     * touches draw or only scroll.
     */
    fun enableMark(canDraw: Boolean) {
        Logger.i(
            Logger.KEY_VIEW,
            "enableMark()",
            358,
            whiteboardID,
            "",
            "canDraw = $canDraw"
        )
        contentView.setTouchEnabled(canDraw)
    }

    fun clearGraphs() {
        Logger.i(
            Logger.KEY_VIEW,
            "clearGraphs()",
            367,
            whiteboardID,
            "",
            ""
        )
        contentView.clearCanvas()
    }

    fun undo() {
        Logger.i(Logger.KEY_VIEW, "undo()", 372, whiteboardID, "", "")
        contentView.undo()
    }

    fun redo() {
        Logger.i(Logger.KEY_VIEW, "redo()", 377, whiteboardID, "", "")
        contentView.redo()
    }

    /**
     * True only for a file with a non-empty id whose type is neither 512 nor 1; when false, the
     * inner scroll views never pass touches to their own scrolling.
     */
    fun isFileSupportScroll(model: ZegoFileInfoModel): Boolean {
        return model.fileID.length != 0
                && model.fileType != 512
                && model.fileType != 1
    }

    fun deleteSelectedGraphics() {
        Logger.i(
            Logger.KEY_VIEW,
            "deleteSelectedGraphics()",
            553,
            whiteboardID,
            "",
            ""
        )
        contentView.deleteSelected()
    }

    /**
     * Compares the request with the model. For file type 512 the step is stored, the view moves,
     * and the SDK is told when either the percents or the step changed. When only the step changed
     * the listener is called directly, because the pixel offset stays the same and
     * onCBScrollChanged does not fire. E.g. model (0, 0.5, step 2) and request (0, 0.5, 3): the
     * SDK is told and the listener fires. Other files ignore the step for change detection.
     */
    fun scrollTo(horizontalPercent: Float, verticalPercent: Float, currentStep: Int) {
        val model = whiteboardViewModel
        val isStepChanged = currentStep != model.pptStep
        val isScrollPercentChanged =
            horizontalPercent != model.horizontalScrollPercent || verticalPercent != model.verticalScrollPercent
        Logger.i(
            Logger.KEY_VIEW,
            "scrollTo()",
            274,
            whiteboardID,
            "",
            "scrollTo,scrollChanged:" + isScrollPercentChanged + ",stepChanged:" + isStepChanged
        )
        if (model.fileInfo.fileType == 512) {
            // Stored before notifying, so if the SDK rejects the scroll, the rollback in
            // notifySDKToScroll uses this new step.
            model.pptStep = currentStep
            scrollToInner(horizontalPercent, verticalPercent, currentStep)
            if (isScrollPercentChanged || isStepChanged) {
                notifySDKToScroll(horizontalPercent, verticalPercent, currentStep)
            }
            if (!isScrollPercentChanged && isStepChanged && mScrollListener != null) {
                mScrollListener!!.onScroll(horizontalPercent, verticalPercent)
            }
        } else {
            scrollToInner(horizontalPercent, verticalPercent, currentStep)
            if (isScrollPercentChanged) {
                notifySDKToScroll(horizontalPercent, verticalPercent, currentStep)
            }
        }
    }

    /**
     * Moves the view without telling the SDK; for file type 512 the listener is called directly
     * with the requested percents.
     */
    fun scrollToPercent(
        horizontalPercent: Float,
        verticalPercent: Float,
        currentStep: Int
    ) {
        val model = whiteboardViewModel
        scrollToInner(horizontalPercent, verticalPercent, currentStep)
        if (model.fileInfo.fileType == 512) {
            mScrollListener?.onScroll(horizontalPercent, verticalPercent)
        }
        contentView.dismissInputDialog()
    }

    fun playAnimation(animationInfo: String?) {
        Logger.i(
            Logger.KEY_VIEW,
            "playAnimation()",
            111,
            whiteboardID,
            "",
            "animation = $animationInfo"
        )
        // A null animation string is only logged and never reaches the listener.
        if (animationInfo != null) {
            mAnimationListener?.onPlayAnimation(animationInfo)
        }
    }

    fun appendAnimationInfo(animation: String?) {
        Logger.i(
            Logger.KEY_VIEW,
            "onPlayAnimation()",
            96,
            whiteboardID,
            "",
            "animation = $animation"
        )
        val whiteboardId = contentView.whiteboardViewModel.whiteboardID
        // Passes the animation string to the SDK for this whiteboard.
        ZegoWhiteboard.getInstance().appendH5Extra(whiteboardId, animation)
    }

    /**
     * Asks the SDK to scroll the canvas to the given percents and step, then calls appendH5Extra
     * with an empty string. A result of zero or less moves the view back to the model's position.
     */
    private fun notifySDKToScroll(
        horizontalScrollPercent: Float,
        verticalScrollPercent: Float,
        currentStep: Int
    ) {
        Logger.i(
            Logger.KEY_VIEW,
            "notifySDKToScroll()",
            247,
            whiteboardID,
            "",
            "horizontalPercent = " + horizontalScrollPercent + ", verticalPercent = " + verticalScrollPercent + ", currentStep = " + currentStep
        )
        val model = whiteboardViewModel
        val whiteboardId = model.whiteboardID
        val viewId = ZegoWhiteboard.getInstance().scrollCanvas(
            whiteboardId,
            horizontalScrollPercent,
            verticalScrollPercent,
            currentStep
        )
        ZegoWhiteboard.getInstance().appendH5Extra(whiteboardId, "")
        // The SDK refused the scroll: go back to the position of the model
        if (viewId <= 0) {
            scrollToInner(
                model.horizontalScrollPercent,
                model.verticalScrollPercent,
                model.pptStep
            )
        }
    }

    /**
     * A fixed size replaces WRAP_CONTENT, and reassigning layoutParams requests a new layout, so
     * onMeasure reruns with this size as the visible region.
     */
    fun setVisibleRegion(visibleSize: Size) {
        mSelfLayoutParams.width = visibleSize.width
        mSelfLayoutParams.height = visibleSize.height
        layoutParams = mSelfLayoutParams
    }

    /**
     * Falls back to 1 before a scroll view is attached.
     */
    fun getScaleFactor(): Float {
        return if (mScaleHelper != null) {
            mScaleHelper!!.getScaleFactor()
        } else 1f
    }

    fun getScaleOffsetX(): Float {
        return if (mScaleHelper != null) {
            mScaleHelper!!.getScaleOffsetX()
        } else 0f
    }

    fun getScaleOffsetY(): Float {
        return if (mScaleHelper != null) {
            mScaleHelper!!.getScaleOffsetY()
        } else 0f
    }

    /**
     * The scale helper's transform goes onto the canvas before the children draw, so zoom and pan
     * affect the whole scroll view and its content.
     */
    override fun dispatchDraw(canvas: Canvas) {
        if (mScaleHelper != null) {
            mScaleHelper!!.applyToCanvas(canvas)
        }
        canvas.concat(mMatrix)
        super.dispatchDraw(canvas)
    }

    fun setScaleListener(scaleListener: IZegoWhiteboardViewScaleListener?) {
        Logger.i(
            Logger.KEY_VIEW, "setScaleListener()", 56,
            whiteboardID, "", "listener = $scaleListener"
        )
        mScaleListener = scaleListener
    }

    fun setAnimationListener(listener: IZegoWhiteboardViewAnimationListener) {
        mAnimationListener = listener
    }

    fun setScrollListener(scrollListener: IZegoWhiteboardViewScrollListener?) {
        Logger.i(
            Logger.KEY_VIEW, "setScrollListener()", 68,
            whiteboardID, "", "listener = $scrollListener"
        )
        mScrollListener = scrollListener
    }

    /**
     * Returns the shared params object itself, so changes made to it affect this view's next
     * layout.
     */
    fun getMLayoutParam(): FrameLayout.LayoutParams {
        return mSelfLayoutParams
    }

    /**
     * Closes any open text input once the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dismissInputDialog()
    }

    /**
     * Scales the whiteboard's aspect size by the larger of the width and height ratios, so the
     * content covers the region and overflows on at most one axis. E.g. a 1000×500 region with
     * aspect 16×9 gives max(62.5, 55.6) = 62.5 and content 1000×562, and since the width matches,
     * the vertical scroll view is used. SDK and content view receive the content size, then the
     * measured viewport size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth: Int
        val parentHeight: Int
        if (mSelfLayoutParams.width == LayoutParams.WRAP_CONTENT) {
            parentWidth = MeasureSpec.getSize(widthMeasureSpec)
            parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        } else {
            parentHeight = mSelfLayoutParams.height
            parentWidth = mSelfLayoutParams.width
        }
        val contentViewModel = contentView.whiteboardViewModel
        val whiteboardWidth = contentViewModel.aspectWidth
        val whiteboardHeight = contentViewModel.aspectHeight
        var scale = parentWidth / whiteboardWidth.toFloat()
        val vScale = parentHeight / whiteboardHeight.toFloat()
        scale = if (scale >= vScale) scale else vScale
        val contentWidth = (whiteboardWidth * scale).toInt()
        val contentHeight = (whiteboardHeight * scale).toInt()
        contentView.setCanvasSize(contentWidth, contentHeight)
        // A tolerance of 2 px absorbs the rounding from toInt.
        val vertical = abs(contentWidth - parentWidth) <= 2
        ZegoWhiteboard.getInstance().resize(
            contentViewModel.whiteboardID,
            contentWidth,
            contentHeight
        )
        // Runs only while nothing is attached, so the scroll direction chosen on the first measure
        // stays even if later sizes would pick the other axis.
        if (childCount == 0) {
            val parent = if (vertical) mVScrollView else mHScrollView
            // The helper belongs to the chosen scroll view, so the scale getters and dispatchDraw
            // follow that view's gestures.
            mScaleHelper =
                (if (vertical) mVScrollView.zegoScaleHelper else mHScrollView.zegoScaleHelper)
            parent.addView(contentView)
            addView(parent, mContentViewParam)
            val scaleHelper = mScaleHelper
            if (scaleHelper != null) {
                // Links the helper's scale and progress events back to this view and its content
                // view.
                scaleHelper.setOnScaleListener(ScaleChangeForwarder(scaleHelper, this))
                scaleHelper.setOnScaleCallback(
                    ScaleHelperCallbackAdapter(scaleHelper, this)
                )
            }
        }
        // Measures the attached scroll view and sets this view's measured size, which the
        // following calls read.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        Logger.i(
            Logger.KEY_VIEW,
            "onMeasure()",
            193,
            whiteboardID,
            "",
            "fileName:" + contentViewModel.fileInfo.fileName
                    + ",aspectWidth:" + whiteboardWidth + ",aspectHeight:" + whiteboardHeight
                    + ",parentWidth:" + parentWidth + ",parentHeight:" + parentHeight
                    + ",measuredWidth:" + measuredWidth + ",measuredHeight:" + measuredHeight
                    + ",vertical:" + vertical + ",contentSize:" + contentWidth + "," + contentHeight
        )
        // Comes after super.onMeasure so the viewport handed to the content view and the SDK uses
        // the final measured size.
        contentView.resizeContentRect(measuredWidth, measuredHeight)
        ZegoWhiteboard.getInstance().setViewportSize(
            contentViewModel.whiteboardID,
            measuredWidth,
            measuredHeight
        )
        mContentSizeCalculated = true
    }

    fun dismissInputDialog() {
        contentView.dismissInputDialog()
    }

    fun isContentEditable(): Boolean {
        return contentView.isTouchEnabled
    }

    /**
     * These three map to content view calls with other names: clearSelectorGraph,
     * deleteSelectorGraph and clearSelection.
     */
    fun clearSelection() {
        contentView.clearSelectorGraph()
    }

    fun clearContent() {
        contentView.deleteSelectorGraph()
    }

    fun releaseContent() {
        contentView.clearSelection()
    }

    fun resetGraphs() {
        contentView.resetGraphs()
    }

    /**
     * The work is posted so it runs after the current layout pass. A taller view closes the text
     * input. The content is cleared and the model's percents are reapplied at the new pixel scale,
     * e.g. 0.5 on 1200 px gives 600, and after growing to 1600 px it gives 800.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Logger.i(
            Logger.KEY_VIEW,
            "onSizeChanged()",
            459,
            whiteboardID,
            "",
            "w:$w,h:$h,oldw:$oldw,oldh:$oldh"
        )
        post {
            if (h > oldh) {
                dismissInputDialog()
            }
            contentView.clearAll()
            val model = whiteboardViewModel
            scrollToInner(
                model.horizontalScrollPercent,
                model.verticalScrollPercent,
                model.pptStep
            )
        }
    }

    /**
     * Resets the scale first. The posted work closes the input and drops the selection whenever
     * the view is not visible, and in every case reapplies the model's position.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        Logger.i(
            Logger.KEY_VIEW,
            "onVisibilityChanged()",
            475,
            whiteboardID,
            "",
            "visibility = $visibility"
        )
        setScaleEnabled()
        post {
            if (visibility != VISIBLE) {
                dismissInputDialog()
                clearSelection()
            }
            val model = whiteboardViewModel
            scrollToInner(
                model.horizontalScrollPercent,
                model.verticalScrollPercent,
                model.pptStep
            )
        }
    }

    /**
     * Sends the current local percents to the SDK with step 1; the inner scroll views call this
     * once scrolling settles after a touch that moved more than 5 px.
     */
    private fun restoreScrollPosition() {
        notifySDKToScroll(
            horizontalPercent,
            verticalPercent,
            1
        )
    }

    /**
     * Converts pixel offsets to fractions, e.g. t 400 on 1600 px high content gives 0.25. It
     * shifts the content by the offsets and reports every scroll frame, including those caused by
     * scrollToInner.
     */
    private fun onCBScrollChanged(l: Int, t: Int) {
        horizontalPercent = l.toFloat() / contentView.width
        verticalPercent = t.toFloat() / contentView.height
        contentView.offsetContent(l, t)
        Logger.d(
            Logger.KEY_VIEW, "onCBScrollChanged()", 94,
            whiteboardID, "", "scrollX = $l, scrollY = $t"
        )
        mScrollListener?.onScroll(
            horizontalPercent,
            verticalPercent
        )
    }

    /**
     * Reports the helper's current factor and offsets to the scale listener rather than the
     * callback's own arguments, passes the gesture values to dragGraph, and invalidates so
     * dispatchDraw reapplies the transform.
     */
    internal class ScaleChangeForwarder(
        private val scaleHelper: ZegoScaleHelper,
        private val parentView: ScrollWhiteboardViewParent
    ) :
        ZegoScaleHelper.ScaleHelperListener {
        override fun onScaleUpdate(scaleFactor: Float, pivotX: Float, pivotY: Float, focusX: Float, focusY: Float) {
            parentView.mScaleListener?.onScaleChanged(
                scaleHelper.getScaleFactor(),
                scaleHelper.getScaleOffsetX(),
                scaleHelper.getScaleOffsetY()
            )
            parentView.contentView.dragGraph(scaleFactor, pivotX, pivotY, focusX, focusY)
            parentView.invalidate()
        }
    }

    /**
     * Saves the selector position when scaling ends and applies the helper given at construction
     * to the content view while scaling is in progress.
     */
    class ScaleHelperCallbackAdapter(private val scaleHelper: ZegoScaleHelper, private val parentView: ScrollWhiteboardViewParent) :
        ZegoScaleHelper.ScaleHelperAdapter() {
        override fun onScaleStart(scaleHelper: ZegoScaleHelper) {}
        override fun onScaleEnd(scaleHelper: ZegoScaleHelper) {
            parentView.contentView.saveSelectorPosition()
        }

        override fun onScaleProgress(scaleHelper: ZegoScaleHelper) {
            parentView.contentView.applyScale(this.scaleHelper)
        }
    }

    /**
     * Takes every touch away from its child and splits it between its own horizontal scrolling,
     * the scale helper and drawing on the content view.
     */
    class HorizontalWhiteboardScrollView : HorizontalScrollView {
        private val parentView: ScrollWhiteboardViewParent
        var zegoScaleHelper: ZegoScaleHelper
        /**
         * Scroll position seen at the previous poll; when two polls match, scrolling has stopped.
         */
        private var lastScrollX = 0
        /**
         * Scroll position at ACTION_DOWN, compared with the settled position to decide whether the
         * touch scrolled the view.
         */
        private var lastTouchScrollX = 0
        /**
         * True from ACTION_DOWN until a second pointer goes down or up or the gesture ends; while
         * true, moves draw on the content view and the scale detector is skipped.
         */
        private var isSingleTouch = false
        /**
         * Poll interval in milliseconds.
         */
        private val mScrollDelay: Long = 100

        // Polls until the scrolling stops, then reports the position if the touch moved the view
        private val scrollerTask: Runnable = object : Runnable {
            override fun run() {
                val newPosition = scrollX
                // The settled position must differ from the touch-down position by more than 5 px
                // to be reported; touching at 400 and settling at 403 reports nothing.
                if (lastScrollX - newPosition == 0) {
                    if (abs(lastTouchScrollX - scrollX) > 5) {
                        (parent as ScrollWhiteboardViewParent).restoreScrollPosition()
                    }
                } else {
                    lastScrollX = scrollX
                    postDelayed(this, mScrollDelay)
                }
            }
        }

        /**
         * Delegates with null attributes and defStyle 0.
         */
        constructor(parentView: ScrollWhiteboardViewParent, context: Context) : this(parentView, context, null)

        constructor(parentView: ScrollWhiteboardViewParent, context: Context, attrs: AttributeSet?) : this(
            parentView,
            context,
            null,
            0
        )

        constructor(parentView: ScrollWhiteboardViewParent, context: Context, attrs: AttributeSet?, defStyle: Int) : super(
            context,
            attrs,
            defStyle
        ) {
            this.parentView = parentView
            zegoScaleHelper = ZegoScaleHelper(this)
            // No fading edge and no overscroll, so the scroll offset stays inside the content.
            isVerticalFadingEdgeEnabled = false
            overScrollMode = OVER_SCROLL_NEVER
        }

        /**
         * Called on finger up or cancel; it records the position and starts polling after 100 ms.
         */
        fun startScrollCheck() {
            lastScrollX = scrollX
            postDelayed(scrollerTask, mScrollDelay)
        }

        /**
         * Always intercepts, so the content view only gets the events onTouchEvent forwards.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            return true
        }

        /**
         * Every scroll offset change goes to the parent, which turns it into percents and shifts
         * the content.
         */
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            parentView.onCBScrollChanged(l, t)
        }

        /**
         * Scale detection, drag tracking and scroll polling run first. When the content is not
         * editable, touches only scroll the view, if the file allows it and no pinch is active.
         * When it is editable, down and up go both to the scroll view and, shifted into child
         * coordinates, to the content view. A single-finger move draws, and a multi-finger move
         * scrolls.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val currentToolType = ZegoWhiteboardManager.getInstance().toolType
            // Returning false leaves the event unconsumed, so with tool type 256 this view takes
            // no part in the gesture.
            if (currentToolType == 256) {
                return false
            }
            if (!parentView.enableUserOperation) {
                return true
            }
            val action = event.actionMasked
            event.pointerCount
            val isFingerLeave = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
            // Each gesture starts and ends with a fresh helper state.
            if (action == MotionEvent.ACTION_DOWN || isFingerLeave) {
                zegoScaleHelper.reset(false)
            }
            // At ACTION_DOWN the flag is still false from the previous gesture's end, so the
            // detector always receives the down event.
            if (!isSingleTouch || event.pointerCount > 1) {
                zegoScaleHelper.onScaleTouchEvent(event)
            }
            zegoScaleHelper.onDragTouchEvent(event)
            if (isFingerLeave) {
                zegoScaleHelper.onTouchFinished()
            }
            if (action == MotionEvent.ACTION_DOWN) {
                lastTouchScrollX = scrollX
                scrollY
            }
            if (isFingerLeave) {
                startScrollCheck()
            }
            val contentView = parentView.contentView
            val whiteboardViewModel = parentView.whiteboardViewModel
            val isScrollViewSupport = parentView.isFileSupportScroll(whiteboardViewModel.fileInfo)
            if (!parentView.isContentEditable()) {
                if (isScrollViewSupport && !zegoScaleHelper.isScaling()) {
                    super.onTouchEvent(
                        event
                    )
                }
                return true
            }
            if (action == MotionEvent.ACTION_DOWN) {
                isSingleTouch = true
            }
            if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN || isFingerLeave) {
                isSingleTouch = false
            }
            if (action == MotionEvent.ACTION_DOWN || isFingerLeave) {
                if (isScrollViewSupport && !zegoScaleHelper.isScaling()) {
                    super.onTouchEvent(event)
                }
                val childAt = getChildAt(0)
                // Shifts from scroll view coordinates into the child's, e.g. touch x 50 with
                // scrollX 300 and child left 0 becomes 350.
                event.offsetLocation(
                    scrollX - childAt.left.toFloat(),
                    scrollY - childAt.top.toFloat()
                )
                // The content view gets the down and up events even without a move, so a stroke
                // can begin and end.
                childAt.onTouchEvent(event)
                return true
            } else if (action == MotionEvent.ACTION_MOVE) {
                // One finger draws; super is not called, so the view does not scroll while
                // drawing.
                if (isSingleTouch) {
                    event.offsetLocation(
                        scrollX - contentView.left.toFloat(),
                        scrollY - contentView.top.toFloat()
                    )
                    contentView.onTouchEvent(event)
                } else {
                    // Multi-finger moves scroll only for files that support scrolling and only
                    // while no pinch is in progress.
                    if (!isScrollViewSupport || zegoScaleHelper.isScaling()) {
                        return true
                    }
                    super.onTouchEvent(event)
                }
                return true
            }
            return true
        }
    }

    /**
     * Does the same as the horizontal view along the Y axis: it intercepts all touches, draws with
     * one finger, scrolls with several, and polls scrollY after the touch ends.
     */
    class VerticalWhiteboardScrollView : ScrollView {
        var zegoScaleHelper: ZegoScaleHelper
        private var lastScrollY = 0
        private var lastTouchScrollY = 0
        private val parentView: ScrollWhiteboardViewParent
        private var isSingleTouch = false
        private val mScrollDelay: Long = 100
        /**
         * Built in init, which runs before the constructor body, so it is ready before
         * startScrollCheck can be called.
         */
        private var scrollerTask: Runnable

        init {
            // Polls until the scrolling stops, then reports the position if the touch moved the view
            scrollerTask = object : Runnable {
                override fun run() {
                    val newPosition = scrollY
                    // A settled scrollY more than 5 px from the touch-down position reports the
                    // position to the SDK; otherwise polling continues every 100 ms while the
                    // offset is still changing.
                    if (lastScrollY - newPosition == 0) {
                        if (abs(lastTouchScrollY - scrollY) > 5) {
                            (parent as ScrollWhiteboardViewParent).restoreScrollPosition()
                        }
                    } else {
                        lastScrollY = scrollY
                        postDelayed(this, mScrollDelay)
                    }
                }
            }
        }

        constructor(parentView: ScrollWhiteboardViewParent, context: Context) : super(context) {
            this.parentView = parentView
            zegoScaleHelper =
                ZegoScaleHelper(this)
            isVerticalFadingEdgeEnabled = false
            // Overscroll is disabled so scrollY stays within the content height.
            overScrollMode = OVER_SCROLL_NEVER
        }

        fun startScrollCheck() {
            lastScrollY = scrollY
            postDelayed(scrollerTask, mScrollDelay)
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            return true
        }

        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            parentView.onCBScrollChanged(l, t)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val currentToolType = ZegoWhiteboardManager.getInstance().toolType
            // Tool type 256 leaves the event unconsumed, as in the horizontal view.
            if (currentToolType == 256) {
                return false
            }
            if (!parentView.enableUserOperation) {
                return true
            }
            val action = event.actionMasked
            event.pointerCount
            val isFingerLeave = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
            if (action == MotionEvent.ACTION_DOWN || isFingerLeave) {
                zegoScaleHelper.reset(false)
            }
            // Pinch events reach the helper unless exactly one finger is drawing.
            if (!isSingleTouch || event.pointerCount > 1) {
                zegoScaleHelper.onScaleTouchEvent(event)
            }
            zegoScaleHelper.onDragTouchEvent(event)
            if (isFingerLeave) {
                zegoScaleHelper.onTouchFinished()
            }
            if (action == MotionEvent.ACTION_DOWN) {
                scrollX
                lastTouchScrollY = scrollY
            }
            if (isFingerLeave) {
                startScrollCheck()
            }
            val contentView = parentView.contentView
            val isScrollViewSupport = parentView.isFileSupportScroll(
                parentView.whiteboardViewModel.fileInfo
            )
            if (!parentView.isContentEditable()) {
                if (isScrollViewSupport && !zegoScaleHelper.isScaling()) {
                    super.onTouchEvent(
                        event
                    )
                }
                return true
            }
            if (action == MotionEvent.ACTION_DOWN) {
                isSingleTouch = true
            }
            if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN || isFingerLeave) {
                isSingleTouch = false
            }
            if (action == MotionEvent.ACTION_DOWN || isFingerLeave) {
                if (isScrollViewSupport && !zegoScaleHelper.isScaling()) {
                    super.onTouchEvent(event)
                }
                val childAt = getChildAt(0)
                // Adds the vertical scroll offset so the content view sees content coordinates,
                // e.g. y 40 with scrollY 600 becomes 640.
                event.offsetLocation(
                    scrollX - childAt.left.toFloat(),
                    scrollY - childAt.top.toFloat()
                )
                childAt.onTouchEvent(event)
                return true
            } else if (action == MotionEvent.ACTION_MOVE) {
                // One finger draws without scrolling; more fingers scroll when the file allows it
                // and no pinch is active.
                if (isSingleTouch) {
                    event.offsetLocation(
                        scrollX - contentView.left.toFloat(),
                        scrollY - contentView.top.toFloat()
                    )
                    contentView.onTouchEvent(event)
                } else {
                    if (!isScrollViewSupport || zegoScaleHelper.isScaling()) {
                        return true
                    }
                    super.onTouchEvent(event)
                }
                return true
            }
            return true
        }
    }
}
