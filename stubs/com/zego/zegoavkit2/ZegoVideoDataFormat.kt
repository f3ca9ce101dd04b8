// Stand-in for the Zego AVKit video frame format: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoavkit2

/**
 * Size and row strides of a video frame handed to IZegoMediaPlayerVideoPlayWithIndexCallback.
 */
class ZegoVideoDataFormat {
    @JvmField var width: Int = 0
    @JvmField var height: Int = 0
    @JvmField var strides: IntArray = IntArray(4)
}
