// Stand-in for the Zego Edu whiteboard SDK's whiteboard model: the SDK ships as a copied jar with
// native libraries and no registry serves it. Written from the app's callers, not from the vendor's
// code.
package com.zego.edu.whiteboard

/**
 * One whiteboard: id, name, aspect ratio, the app's content text, the scroll position and PPT step,
 * and the last H5 extra. Made by ZegoWhiteboard.createModel, filled by the app, and given an id
 * and creation time by ZegoWhiteboard.create, which keeps it in memory.
 */
class ZegoWhiteboardModel internal constructor(internal val type: Int) {
    internal var whiteboardId = 0L
    internal var createdAt = 0L
    internal var horizontalPercent = 0f
    internal var verticalPercent = 0f
    internal var step = 1
    internal var extra: String? = null
    private var whiteboardName = ""
    private var whiteboardContent: String? = null
    private var aspectWidth = 16
    private var aspectHeight = 9

    fun id(): Long = whiteboardId
    fun name(): String = whiteboardName
    fun createTime(): Long = createdAt
    fun content(): String? = whiteboardContent
    fun h5Extra(): String? = extra
    fun aspectRatioWidth(): Int = aspectWidth
    fun aspectRatioHeight(): Int = aspectHeight
    fun canvasHorizontalScrollPercent(): Float = horizontalPercent
    fun canvasVerticalScrollPercent(): Float = verticalPercent
    fun pptStep(): Int = step

    fun setName(name: String) {
        whiteboardName = name
    }

    fun setContent(content: String?) {
        whiteboardContent = content
    }

    fun setAspectRatio(width: Int, height: Int) {
        aspectWidth = width
        aspectHeight = height
    }
}
