// Stand-in for the Zego LiveRoom SDK's ZegoAvConfig: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.constants

/**
 * Video settings handed to ZegoLiveRoom.setAVConfig: a preset [level] and the capture and encode
 * sizes the app sets. The stand-in encodes nothing, so the values are only kept.
 */
class ZegoAvConfig(val level: Int) {
    var captureWidth: Int = 0
        private set
    var captureHeight: Int = 0
        private set
    var encodeWidth: Int = 0
        private set
    var encodeHeight: Int = 0
        private set

    fun setVideoCaptureResolution(width: Int, height: Int) {
        captureWidth = width
        captureHeight = height
    }

    fun setVideoEncodeResolution(width: Int, height: Int) {
        encodeWidth = width
        encodeHeight = height
    }
}
