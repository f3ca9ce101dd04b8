package im.zego.zegowhiteboard.core

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import im.zego.zegowhiteboard.ZegoWhiteboardManager
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.BrushGraph
import im.zego.zegowhiteboard.graph.EllipseGraph
import im.zego.zegowhiteboard.graph.LaserGraph
import im.zego.zegowhiteboard.graph.LineGraph
import im.zego.zegowhiteboard.graph.RectGraph
import im.zego.zegowhiteboard.graph.SelectorGraph
import im.zego.zegowhiteboard.graph.TextGraph
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import im.zego.zegowhiteboard.tool.BaseTool
import im.zego.zegowhiteboard.tool.EraserTool
import im.zego.zegowhiteboard.tool.LaserTool
import im.zego.zegowhiteboard.tool.LassoTool
import im.zego.zegowhiteboard.tool.PenTool
import im.zego.zegowhiteboard.tool.ShapeTool
import im.zego.zegowhiteboard.tool.StrokeTool
import im.zego.zegowhiteboard.tool.TextTool
import im.zego.zegowhiteboard.utils.Logger
import im.zego.zegowhiteboard.utils.SharedPreferencesUtil
import im.zego.zegowhiteboard.widget.WhiteboardInputDialog

/**
 * The board of one whiteboard: a view as large as the whole whiteboard content, inside the scroll
 * view of ScrollWhiteboardViewParent. It keeps every graph on the board by graphic id and draws
 * them in z-order. Graphs come from the room through the SDK's canvas callback (the update*Graph
 * calls) or from the user's touches, which the manager's current tool turns into graphs that are
 * sent to the whiteboard SDK's [ZegoWhiteboardCanvas]. Coordinates are board pixels.
 */
@SuppressLint("ViewConstructor")
class ZegoWhiteboardContentView(
    context: Context,
    val whiteboardViewModel: ZegoWhiteboardViewModel
) : View(context) {

    private val whiteboardCanvas = ZegoWhiteboardCanvas(whiteboardViewModel.whiteboardID)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /** Every graph on the board, by graphic id. */
    private val graphs = LinkedHashMap<Long, BaseWhiteboardGraph>()

    /** The tools by tool type code; the manager's tool type picks the one touches go to. */
    private val tools = SparseArray<BaseTool>().apply {
        listOf(PenTool(), ShapeTool(), TextTool(), StrokeTool(), LassoTool(), EraserTool(), LaserTool())
            .forEach { put(it.toolType, it) }
    }

    /** The graph the user is drawing, from press to release. */
    private var drawingGraph: BaseWhiteboardGraph? = null

    /** The lasso rectangle and the graphs it selected. */
    private var selector: SelectorGraph? = null
    private val selectedGraphs = ArrayList<BaseWhiteboardGraph>()
    private var movingSelection = false
    private var lastBoardX = 0f
    private var lastBoardY = 0f

    private var laserShown = false

    /** Graphs this view drew, for undo, and those undo took back, for redo. */
    private val undoStack = ArrayList<BaseWhiteboardGraph>()
    private val redoStack = ArrayList<BaseWhiteboardGraph>()

    /** The text graph being typed in the input sheet. */
    private var editingText: TextGraph? = null
    private var inputDialog: WhiteboardInputDialog? = null

    private var touchEnabled = false
    private var canvasWidth = 0
    private var canvasHeight = 0
    private var viewportWidth = 0
    private var viewportHeight = 0
    private var scrollOffsetX = 0
    private var scrollOffsetY = 0
    private var scaleHelper: ZegoScaleHelper? = null

    /** Whether touches draw with the manager's tool; when false they only scroll the board. */
    val isTouchEnabled: Boolean
        get() = touchEnabled

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
        if (!enabled) {
            drawingGraph = null
            clearSelectorGraph()
        }
    }

    // region Size and position

    /** The size of the whole whiteboard content in pixels; this view measures itself to it. */
    fun setCanvasSize(width: Int, height: Int) {
        canvasWidth = width
        canvasHeight = height
    }

    /** The size of the visible part of the board. */
    fun resizeContentRect(width: Int, height: Int) {
        viewportWidth = width
        viewportHeight = height
    }

    /** Where the scroll view has scrolled the board to, in pixels. */
    fun offsetContent(left: Int, top: Int) {
        scrollOffsetX = left
        scrollOffsetY = top
    }

    /** The board is being zoomed: touches are mapped through the helper's zoom from now on. */
    fun applyScale(helper: ZegoScaleHelper) {
        scaleHelper = helper
    }

    /**
     * Called on every zoom step. Graphs keep board coordinates and the parent paints them zoomed,
     * so the board only has to be drawn again.
     */
    fun dragGraph(scaleFactor: Float, pivotX: Float, pivotY: Float, focusX: Float, focusY: Float) {
        invalidate()
    }

    /** A zoom gesture ended: a selection being dragged stays where it was put. */
    fun saveSelectorPosition() {
        if (movingSelection) {
            commitSelectionMove()
            movingSelection = false
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(canvasWidth, canvasHeight)
    }

    // endregion

    // region Graphs from the room

    fun updatePointsGraph(graphicId: Long, properties: ZegoWhiteboardGraphicProperties, points: Array<Point>) {
        if (points.isEmpty()) {
            return
        }
        val graph = graphs[graphicId] as? BrushGraph ?: BrushGraph()
        graph.initFromProperties(properties, points)
        putRoomGraph(graphicId, graph)
    }

    fun updateLineGraph(graphicId: Long, properties: ZegoWhiteboardGraphicProperties, startPoint: Point, endPoint: Point) {
        val graph = graphs[graphicId] as? LineGraph ?: LineGraph()
        graph.initFromProperties(properties, startPoint, endPoint)
        putRoomGraph(graphicId, graph)
    }

    fun updateEllipseGraph(graphicId: Long, properties: ZegoWhiteboardGraphicProperties, startPoint: Point, endPoint: Point) {
        val graph = graphs[graphicId] as? EllipseGraph ?: EllipseGraph()
        graph.initFromProperties(properties, startPoint, endPoint)
        putRoomGraph(graphicId, graph)
    }

    fun updateRectGraph(graphicId: Long, properties: ZegoWhiteboardGraphicProperties, startPoint: Point, endPoint: Point) {
        val graph = graphs[graphicId] as? RectGraph ?: RectGraph()
        graph.initFromProperties(properties, startPoint, endPoint)
        putRoomGraph(graphicId, graph)
    }

    fun updateTextGraph(graphicId: Long, properties: ZegoWhiteboardGraphicProperties, point: Point, text: String) {
        val graph = graphs[graphicId] as? TextGraph ?: TextGraph()
        applyFont(graph, properties.bold())
        graph.initFromProperties(properties, point, text)
        putRoomGraph(graphicId, graph)
    }

    /** A laser pointer of someone in the room. */
    fun updateLaserGraph(graphicId: Long, properties: ZegoWhiteboardGraphicProperties, point: Point) {
        val graph = graphs[graphicId] as? LaserGraph ?: LaserGraph()
        graph.initFromProperties(properties, point)
        putRoomGraph(graphicId, graph)
    }

    fun removeGraph(graphicId: Long) {
        graphs.remove(graphicId)?.let { selectedGraphs.remove(it) }
        invalidate()
    }

    fun setGraphZOrder(graphicId: Long, zOrder: Long) {
        graphs[graphicId]?.zOrder = zOrder.toInt()
        invalidate()
    }

    /** The room's whiteboard was cleared. */
    fun resetGraphs() {
        dismissInputDialog()
        graphs.clear()
        drawingGraph = null
        undoStack.clear()
        redoStack.clear()
        clearSelectorGraph()
    }

    /**
     * The board changed size, so the graphs' pixel positions no longer fit; the parent asks the
     * SDK for the visible graphs again at the new size.
     */
    fun clearAll() {
        graphs.clear()
        drawingGraph = null
        clearSelectorGraph()
    }

    private fun putRoomGraph(graphicId: Long, graph: BaseWhiteboardGraph) {
        graph.graphId = graphicId
        graphs[graphicId] = graph
        invalidate()
    }

    // endregion

    // region Drawing by the user

    /** Touch events from the scroll view, already shifted into board pixels by its scroll offset. */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnabled) {
            return false
        }
        val boardEvent = MotionEvent.obtain(event)
        toBoard(boardEvent)
        try {
            when (val toolType = ZegoWhiteboardManager.getInstance().toolType) {
                TOOL_LASER -> handleLaser(boardEvent)
                TOOL_LASSO -> handleLasso(boardEvent)
                TOOL_ERASER -> handleEraser(boardEvent)
                else -> tools[toolType]?.let { handleDraw(it, boardEvent) }
            }
        } finally {
            boardEvent.recycle()
        }
        return true
    }

    /**
     * Undoes the zoom the parent paints with: screen point = zoom offset + factor * (board point -
     * scroll offset).
     */
    private fun toBoard(event: MotionEvent) {
        val helper = scaleHelper ?: return
        val factor = helper.getScaleFactor()
        if (factor == 1f && helper.getScaleOffsetX() == 0f && helper.getScaleOffsetY() == 0f) {
            return
        }
        val x = (event.x - scrollOffsetX - helper.getScaleOffsetX()) / factor + scrollOffsetX
        val y = (event.y - scrollOffsetY - helper.getScaleOffsetY()) / factor + scrollOffsetY
        event.setLocation(x, y)
    }

    /** Pen, line, rectangle and ellipse: the graph is sent to the SDK from press to release. */
    private fun handleDraw(tool: BaseTool, event: MotionEvent) {
        val graph = tool.handleTouchEvent(event) ?: return
        val manager = ZegoWhiteboardManager.getInstance()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                graph.color = manager.brushColor
                graph.size = manager.brushSize.toFloat()
                graph.startDraw(canvasWidth, canvasHeight, whiteboardCanvas)
                drawingGraph = graph
            }
            MotionEvent.ACTION_MOVE -> if (graph === drawingGraph) {
                graph.drawOnWhiteboard(canvasWidth, canvasHeight, whiteboardCanvas)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (graph === drawingGraph) {
                graph.drawOnWhiteboard(canvasWidth, canvasHeight, whiteboardCanvas)
                graph.finishDraw(canvasWidth, canvasHeight, whiteboardCanvas)
                drawingGraph = null
                // A tap or a too small shape is not kept on the board.
                if (graph.isValid()) {
                    addOwnGraph(graph)
                }
            }
        }
        invalidate()
    }

    private fun handleLaser(event: MotionEvent) {
        val tool = tools[TOOL_LASER] as LaserTool
        tool.handleTouchEvent(event)
        val laser = tool.graph
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            laser.startDraw(canvasWidth, canvasHeight, whiteboardCanvas)
            laserShown = true
        } else {
            laser.drawOnWhiteboard(canvasWidth, canvasHeight, whiteboardCanvas)
        }
        invalidate()
    }

    /**
     * A press outside the selection draws a new lasso rectangle, which selects the graphs it
     * touches; a press inside it drags the selected graphs, and the room is told where they went.
     */
    private fun handleLasso(event: MotionEvent) {
        val tool = tools[TOOL_LASSO] as LassoTool
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val current = selector
                movingSelection = current != null && selectedGraphs.isNotEmpty() &&
                    current.graphRange.contains(event.x, event.y)
                if (!movingSelection) {
                    selectedGraphs.clear()
                    selector = tool.handleTouchEvent(event) as? SelectorGraph
                }
            }
            MotionEvent.ACTION_MOVE -> if (movingSelection) {
                val dx = event.x - lastBoardX
                val dy = event.y - lastBoardY
                selectedGraphs.forEach { it.moveOffset(dx, dy) }
                selector?.moveOffset(dx, dy)
            } else {
                tool.handleTouchEvent(event)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (movingSelection) {
                val dx = event.x - lastBoardX
                val dy = event.y - lastBoardY
                selectedGraphs.forEach { it.moveOffset(dx, dy) }
                selector?.moveOffset(dx, dy)
                commitSelectionMove()
                movingSelection = false
            } else {
                tool.handleTouchEvent(event)
                selectGraphsUnderSelector()
            }
        }
        lastBoardX = event.x
        lastBoardY = event.y
        invalidate()
    }

    private fun selectGraphsUnderSelector() {
        val current = selector ?: return
        selectedGraphs.clear()
        if (current.isValid()) {
            graphs.values.filterTo(selectedGraphs) {
                it !is LaserGraph && RectF.intersects(it.graphRange, current.graphRange)
            }
        }
        if (selectedGraphs.isEmpty()) {
            selector = null
        }
    }

    private fun commitSelectionMove() {
        selectedGraphs.forEach { whiteboardCanvas.moveItem(it.graphId, it.x.toInt(), it.y.toInt()) }
    }

    /** Every graph the finger passes over is taken off the board. */
    private fun handleEraser(event: MotionEvent) {
        val hits = graphs.values.filter { it !is LaserGraph && EraserTool.hitTest(it.graphRange, event) }
        hits.forEach { deleteGraph(it) }
        if (hits.isNotEmpty()) {
            invalidate()
        }
    }

    private fun deleteGraph(graph: BaseWhiteboardGraph) {
        whiteboardCanvas.deleteItem(graph.graphId)
        graphs.remove(graph.graphId)
        selectedGraphs.remove(graph)
        undoStack.remove(graph)
    }

    private fun addOwnGraph(graph: BaseWhiteboardGraph) {
        graph.zOrder = (graphs.values.maxOfOrNull { it.zOrder } ?: 0) + 1
        graphs[graph.graphId] = graph
        undoStack.add(graph)
        redoStack.clear()
    }

    fun deleteSelected() {
        selectedGraphs.toList().forEach { deleteGraph(it) }
        clearSelectorGraph()
    }

    fun clearCanvas() {
        whiteboardCanvas.clear()
        graphs.clear()
        undoStack.clear()
        redoStack.clear()
        clearSelectorGraph()
    }

    fun undo() {
        val graph = undoStack.removeLastOrNull() ?: return
        whiteboardCanvas.undo()
        graphs.remove(graph.graphId)
        selectedGraphs.remove(graph)
        redoStack.add(graph)
        invalidate()
    }

    fun redo() {
        val graph = redoStack.removeLastOrNull() ?: return
        whiteboardCanvas.redo()
        graphs[graph.graphId] = graph
        undoStack.add(graph)
        invalidate()
    }

    /** The tool changed: a graph half drawn is dropped and the own laser pointer is hidden. */
    fun clearSelection() {
        drawingGraph = null
        if (laserShown) {
            (tools[TOOL_LASER] as LaserTool).graph.hide(whiteboardCanvas)
            laserShown = false
        }
        invalidate()
    }

    fun clearSelectorGraph() {
        selector = null
        selectedGraphs.clear()
        movingSelection = false
        invalidate()
    }

    /** The whiteboard is no longer shown: the selection and the input sheet go away. */
    fun deleteSelectorGraph() {
        clearSelectorGraph()
        dismissInputDialog()
    }

    // endregion

    // region Text

    /**
     * Opens the input sheet for a new text in the middle of the visible board; the text is sent
     * to the room when the sheet closes with something typed.
     */
    fun startTextInput(activityContext: Context) {
        val activity = activityContext as? FragmentActivity
        if (activity == null) {
            Logger.e(Logger.KEY_VIEW, "startTextInput()", 0, whiteboardViewModel.whiteboardID.toString(), "", "not a FragmentActivity: $activityContext")
            return
        }
        dismissInputDialog()
        val graph = newTextGraph("")
        graph.placeAt(PointF(scrollOffsetX + viewportWidth / 2f, scrollOffsetY + viewportHeight / 2f))
        editingText = graph
        val dialog = WhiteboardInputDialog()
        dialog.textChangedListener = object : WhiteboardInputDialog.OnTextChangedListener {
            override fun onTextChanged(textGraph: TextGraph) {
                textGraph.updateBounds()
                invalidate()
            }
        }
        dialog.dismissListener = object : WhiteboardInputDialog.OnInputDismissListener {
            override fun onInputDismissed(textGraph: TextGraph, isNewText: Boolean) {
                if (inputDialog === dialog) {
                    inputDialog = null
                }
                editingText = null
                if (textGraph.isValid()) {
                    commitText(textGraph)
                }
                invalidate()
            }
        }
        inputDialog = dialog
        dialog.showInput(activity.supportFragmentManager, INPUT_DIALOG_TAG, graph, true)
    }

    fun dismissInputDialog() {
        inputDialog?.dismiss()
    }

    /** Puts [text] on the board with its top left corner at ([positionX], [positionY]). */
    fun addTextAt(text: String, positionX: Int, positionY: Int) {
        val graph = newTextGraph(text)
        graph.placeAt(PointF(positionX.toFloat(), positionY.toFloat()))
        if (graph.isValid()) {
            commitText(graph)
            invalidate()
        }
    }

    private fun commitText(graph: TextGraph) {
        graph.startDraw(canvasWidth, canvasHeight, whiteboardCanvas)
        graph.drawOnWhiteboard(canvasWidth, canvasHeight, whiteboardCanvas)
        graph.finishDraw(canvasWidth, canvasHeight, whiteboardCanvas)
        addOwnGraph(graph)
    }

    /** A text graph in the manager's font settings and brush colour. */
    private fun newTextGraph(text: String): TextGraph {
        val manager = ZegoWhiteboardManager.getInstance()
        return TextGraph().apply {
            applyFont(this, manager.isFontBold)
            setText(text)
            setTextSize(manager.fontSize.toFloat())
            setBold(manager.isFontBold)
            setItalic(manager.isFontItalic)
            setTextColor(manager.brushColor)
            color = manager.brushColor
        }
    }

    /** The custom fonts set through the manager, if any. */
    private fun applyFont(graph: TextGraph, bold: Boolean) {
        val fontPath = if (bold) {
            SharedPreferencesUtil.getCustomBoldFontFromAsset()
        } else {
            SharedPreferencesUtil.getCustomRegularFontFromAsset()
        }
        graph.setFont(context, fontPath, bold)
    }

    // endregion

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        graphsInZOrder().forEach { it.drawGraph(canvas, paint) }
        drawingGraph?.drawGraph(canvas, paint)
        editingText?.drawGraph(canvas, paint)
        selector?.drawGraph(canvas, paint)
        if (laserShown) {
            (tools[TOOL_LASER] as LaserTool).graph.drawGraph(canvas, paint)
        }
    }

    /** The graphs on the board, in drawing order. */
    internal fun graphsInZOrder(): List<BaseWhiteboardGraph> = graphs.values.sortedBy { it.zOrder }

    companion object {
        private const val TOOL_LASSO = 32
        private const val TOOL_ERASER = 64
        private const val TOOL_LASER = 128
        private const val INPUT_DIALOG_TAG = "whiteboard_input"
    }
}
