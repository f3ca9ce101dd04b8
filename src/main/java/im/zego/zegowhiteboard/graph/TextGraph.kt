/*
 * Text shape. It holds a string, a TextPaint carrying size, fake bold, skew, color and typeface,
 * and a StaticLayout that each setter rebuilds from them. measureText lays out the text with
 * unlimited width, so lines break only at newlines, and returns the widest line and the total
 * height; placeAt and updateBounds turn that box into startPoint, endPoint and graphRange.
 * drawGraph paints the layout translated to startPoint. startDraw opens a whiteboard-canvas stroke
 * and keeps its id, drawOnWhiteboard sends the text, edit sends changed text under that id, and
 * finishDraw ends the stroke.
 */
package im.zego.zegowhiteboard.graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import java.util.Collections

/**
 * Desc : 文字
 */
class TextGraph : BaseWhiteboardGraph() {
    private var startPoint = PointF()
    private var endPoint = PointF()

    private val path = Path()
    private val textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val lineSpacing: Float = 1.0f
    private val regularFontPath: String = "fonts/SourceHanSansSC-Regular.otf"
    private val boldFontPath: String = "fonts/SourceHanSansSC-Bold.otf"

    private var text: String = ""
    /**
     * StaticLayout computes its lines when it is built, so every change to the text or the paint
     * builds a new one before the next draw or measure.
     */
    private var layout: StaticLayout =
        StaticLayout(text, textPaint, Int.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, lineSpacing, 0f, true)

    init {
        graphType = GraphType.TEXT
    }

    /**
     * Builds a throwaway layout and returns a box at the origin. Its width is the widest line, cut
     * to an Int, and its height is the layout height. For example, lines of 120.7 and 80.2 give a
     * width of 120.
     */
    fun measureText(text: String): RectF {
        val layout: StaticLayout = StaticLayout(
            text,
            textPaint,
            Int.MAX_VALUE,
            Layout.Alignment.ALIGN_NORMAL,
            lineSpacing,
            0f,
            true
        )
        val lineWidthList: MutableList<Int> = ArrayList()
        for (i in 0 until layout.lineCount) {
            val width = layout.getLineWidth(i).toInt()
            lineWidthList.add(width)
        }
        val maxWidth = Collections.max(lineWidthList).toFloat()
        val totalHeight = (0 + layout.height).toFloat()
        return RectF(0f, 0f, maxWidth, totalHeight)
    }

    override fun moveOffset(dx: Float, dy: Float) {
        startPoint.offset(dx, dy)
        endPoint.offset(dx, dy)
        graphRange.offset(dx, dy)
    }

    override fun drawOnWhiteboard(
        x: Int,
        y: Int,
        whiteboardCanvas: ZegoWhiteboardCanvas
    ) {
        whiteboardCanvas.drawText(text)
    }

    /**
     * Only the two known asset paths are loaded from assets. A RuntimeException while loading, or
     * any other path, falls back to the default typeface, bold when isMaxWeight is true and normal
     * otherwise. The layout is then rebuilt with the new typeface.
     */
    fun setFont(context: Context, fontPath: String, isMaxWeight: Boolean) {
        var typeface: Typeface

        if (fontPath == regularFontPath || fontPath == boldFontPath) {
            typeface = try {
                val assets = context.assets
                Typeface.createFromAsset(assets, fontPath)
            } catch (exception: RuntimeException) {
                val style = if (isMaxWeight) Typeface.BOLD else Typeface.NORMAL
                Typeface.create(Typeface.DEFAULT, style)
            }
        } else {
            val style = if (isMaxWeight) Typeface.BOLD else Typeface.NORMAL
            typeface = Typeface.create(Typeface.DEFAULT, style)
        }
        textPaint.typeface = typeface
        layout = StaticLayout(
            text,
            textPaint,
            Int.MAX_VALUE,
            Layout.Alignment.ALIGN_NORMAL,
            lineSpacing,
            0f,
            true
        )
    }

    /**
     * The layout draws with textPaint, not the passed paint. save and restore keep the translation
     * to startPoint from leaking into later shapes.
     */
    override fun drawGraph(canvas: Canvas, paint: Paint) {
        val orgColor = paint.color
        val orgTextSize = paint.textSize
        val orgWidth = paint.strokeWidth

        canvas.save()
        canvas.translate(startPoint.x, startPoint.y)
        layout.draw(canvas)
        canvas.restore()

        paint.color = orgColor
        paint.strokeWidth = orgWidth
    }

    /**
     * Measures at the origin, then shifts everything by pos. For example, text measuring 120 by 40
     * placed at (10,20) gives startPoint (10,20), endPoint (130,60) and the same graphRange.
     * originalPosition is then set to that top-left.
     */
    fun placeAt(pos: PointF) {
        val size = measureText(text)
        startPoint[size.left] = size.top
        endPoint[size.right] = size.bottom
        graphRange.set(size)
        moveOffset(pos.x, pos.y)
        originalPosition[graphRange.left] = graphRange.top
    }

    fun edit(whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.editText(graphId, text)
    }

    /**
     * Ends the stroke and records the current top-left of graphRange in originalPosition.
     */
    override fun finishDraw(x: Int, y: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.endDraw()
        originalPosition[graphRange.left] = graphRange.top
    }

    override fun startDraw(x: Int, y: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        graphId = whiteboardCanvas.beginDraw(graphType.value, x, y)
    }

    /**
     * Empty and whitespace-only text both count as invalid.
     */
    override fun isValid(): Boolean {
        return !text.isBlank()
    }

    fun reset() {
        startPoint[0f] = 0f
        endPoint[0f] = 0f
        graphRange.setEmpty()
        originalPosition[0f] = 0f
    }

    fun initFromProperties(
        properties: ZegoWhiteboardGraphicProperties,
        pointBegin: Point,
        text: String
    ) {
        reset()

        // Text and paint are set before placeAt, so the measured bounds reflect the final size,
        // weight and skew. The position offset comes after placement.
        setText(text)
        setTextSize(properties.size().toFloat())
        setBold(properties.bold())
        setItalic(properties.italic())
        setTextColor(properties.color())

        placeAt(PointF(pointBegin.x.toFloat(), pointBegin.y.toFloat()))

        zOrder = properties.zOrder()
        moveOffset(properties.pos().x.toFloat(), properties.pos().y.toFloat())
    }

    fun setText(text: String) {
        this.text = text
        this.layout = StaticLayout(
            this.text,
            textPaint,
            Int.MAX_VALUE,
            Layout.Alignment.ALIGN_NORMAL,
            lineSpacing,
            0f,
            true
        )
    }

    fun setTextSize(size: Float) {
        textPaint.textSize = size
        this.layout = StaticLayout(
            this.text,
            textPaint,
            Int.MAX_VALUE,
            Layout.Alignment.ALIGN_NORMAL,
            lineSpacing,
            0f,
            true
        )
    }

    fun setBold(isBold: Boolean) {
        // Thickens the strokes of the current typeface rather than switching to a bold face.
        textPaint.isFakeBoldText = isBold
        this.layout = StaticLayout(
            this.text,
            textPaint,
            Int.MAX_VALUE,
            Layout.Alignment.ALIGN_NORMAL,
            lineSpacing,
            0f,
            true
        )
    }

    fun setItalic(isItalic: Boolean) {
        // A negative skew slants the glyphs to give an italic look without an italic font.
        textPaint.textSkewX = if (isItalic) -0.2f else 0f
        this.layout = StaticLayout(
            this.text,
            textPaint,
            Int.MAX_VALUE,
            Layout.Alignment.ALIGN_NORMAL,
            lineSpacing,
            0f,
            true
        )
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
        this.layout = StaticLayout(
            this.text,
            textPaint,
            Int.MAX_VALUE,
            Layout.Alignment.ALIGN_NORMAL,
            lineSpacing,
            0f,
            true
        )
    }

    fun setSpacing(spacing: Float) {}

    /**
     * Returns the live point, so changes made by the caller move this text's anchor.
     */
    fun getStartPoint(): PointF {
        return startPoint
    }

    fun getText(): String {
        return text
    }

    override fun toString(): String {
        return super.toString() + ",startPoint:" + startPoint + ",endPoint:" + endPoint + ",text:" + text
    }

    fun getTextPaint(): TextPaint {
        return textPaint
    }

    /**
     * Keeps startPoint and the left and top of graphRange, and re-measures only the far corner.
     * For example, start (10,20) with text measuring 120 by 40 gives an end of (130,60).
     */
    fun updateBounds() {
        val size = measureText(text)
        endPoint.x = startPoint.x + size.width()
        endPoint.y = startPoint.y + size.height()

        graphRange.right = endPoint.x
        graphRange.bottom = endPoint.y
    }
}
