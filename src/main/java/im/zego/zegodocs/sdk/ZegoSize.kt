/*
 * Immutable pair of integer width and height, with a readable toString and a shared zero-sized
 * instance.
 */
package im.zego.zegodocs.sdk

/**
 * 尺寸相关信息
 */
class ZegoSize(val width: Int, val height: Int) {

    override fun toString(): String {
        return "ZegoSize(width=$width, height=$height)"
    }

    companion object {
        var empty = ZegoSize(0, 0)
    }
}
