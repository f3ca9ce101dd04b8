/*
 * Returns the largest size of the given width-to-height ratio that fits inside outerSize, keeping
 * either its full width or its full height.
 */
package im.zego.zegodocs.layout

import im.zego.zegodocs.sdk.ZegoSize
import kotlin.math.ceil

internal object FitSizeFunction {

    fun fitSize(outerSize: ZegoSize, ratio: Float): ZegoSize {
        return if (ratio > outerSize.width / outerSize.height.toFloat()) {
            //宽的比例更大，以宽做适配
            ZegoSize(outerSize.width, (outerSize.width / ratio).toInt())
        } else {
            //高的比例更大以高做适配
            ZegoSize(ceil(outerSize.height * ratio).toInt(), outerSize.height)
        }
    }
}
