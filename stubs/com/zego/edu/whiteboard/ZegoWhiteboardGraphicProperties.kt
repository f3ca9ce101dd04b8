// Stand-in for the Zego Edu whiteboard SDK's graphic properties: the SDK ships as a copied jar with
// native libraries and no registry serves it. Written from the app's callers, not from the vendor's
// code.
package com.zego.edu.whiteboard

import android.graphics.Point

/**
 * How a graphic reported by IZegoWhiteboardCanvasCallback looks and where it is. Read through
 * accessor functions, as the app calls them.
 */
class ZegoWhiteboardGraphicProperties(
    private val position: Point,
    private val graphicSize: Int,
    private val graphicColor: Int,
    private val order: Int,
    private val operator: String,
    private val isBold: Boolean,
    private val isItalic: Boolean
) {
    fun pos(): Point = position
    fun size(): Int = graphicSize
    fun color(): Int = graphicColor
    fun zOrder(): Int = order
    fun operatorName(): String = operator
    fun bold(): Boolean = isBold
    fun italic(): Boolean = isItalic
}
