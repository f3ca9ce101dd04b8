// Stand-in for the Zego Edu whiteboard SDK's canvas: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.edu.whiteboard

/**
 * Sends what the user draws on one whiteboard to the room. The app draws its graphs itself; the
 * stand-in has no one to send them to, so it hands out graphic ids (beginDraw) and keeps which
 * graphic is being drawn, and otherwise does nothing. Built for the whiteboard [whiteboardId].
 */
class ZegoWhiteboardCanvas(private val whiteboardId: Long) {

    /** The graphic between beginDraw and endDraw; 0 when none. */
    private var drawing = 0L

    /**
     * Starts a graphic of [graphicType] at ([x], [y]) and returns its id (positive, unique in the
     * process).
     */
    fun beginDraw(graphicType: Int, x: Int, y: Int): Long {
        val id = ZegoWhiteboard.nextGraphicId()
        drawing = id
        return id
    }

    fun endDraw() {
        drawing = 0
    }

    /** Adds a point to the path being drawn. */
    fun drawPath(x: Int, y: Int) {
    }

    /** Moves the end of the line being drawn. */
    fun drawLine(x: Int, y: Int) {
    }

    /** Moves the corner of the rectangle being drawn. */
    fun drawRect(x: Int, y: Int) {
    }

    /** Moves the corner of the ellipse being drawn. */
    fun drawEllipse(x: Int, y: Int) {
    }

    /** Sets the text of the text graphic being drawn. */
    fun drawText(text: String) {
    }

    fun editText(graphicId: Long, text: String) {
    }

    fun moveItem(graphicId: Long, x: Int, y: Int) {
    }

    /** Removes one graphic from the whiteboard. */
    fun deleteItem(graphicId: Long) {
    }

    /** Removes every graphic from the whiteboard. */
    fun clear() {
    }

    /** Takes back the last graphic this user drew. */
    fun undo() {
    }

    /** Puts back the graphic the last undo took back. */
    fun redo() {
    }
}
