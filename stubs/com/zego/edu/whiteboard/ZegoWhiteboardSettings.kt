// Stand-in for the Zego Edu whiteboard SDK's drawing settings: the SDK ships as a copied jar with
// native libraries and no registry serves it. Written from the app's callers, not from the vendor's
// code.
package com.zego.edu.whiteboard

/**
 * Colour, size, bold and italic for each graphic type (the type numbers the app's graphs pass to
 * ZegoWhiteboardCanvas.beginDraw). The stand-in renders nothing, so the values are only kept.
 */
object ZegoWhiteboardSettings {
    private val colors = HashMap<Int, Int>()
    private val sizes = HashMap<Int, Int>()
    private val bold = HashMap<Int, Boolean>()
    private val italic = HashMap<Int, Boolean>()

    @JvmStatic
    @Synchronized
    fun setGraphicColor(graphicType: Int, color: Int) {
        colors[graphicType] = color
    }

    @JvmStatic
    @Synchronized
    fun setGraphicSize(graphicType: Int, size: Int) {
        sizes[graphicType] = size
    }

    @JvmStatic
    @Synchronized
    fun setGraphicBold(graphicType: Int, isBold: Boolean) {
        bold[graphicType] = isBold
    }

    @JvmStatic
    @Synchronized
    fun setGraphicItalic(graphicType: Int, isItalic: Boolean) {
        italic[graphicType] = isItalic
    }
}
