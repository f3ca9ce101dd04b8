// Stand-in for the Zego AVKit external video render switch: the SDK ships as a copied jar with
// native libraries and no registry serves it. Written from the app's callers, not from the vendor's
// code.
package com.zego.zegoavkit2.videorender

/**
 * Turns handing a stream's frames to the app (instead of the engine drawing them) on or off. The
 * stand-in receives no frames, so it only keeps which streams have it on.
 */
object ZegoExternalVideoRender {
    private val enabledStreams = mutableSetOf<String?>()

    @JvmStatic
    fun enableVideoRender(enable: Boolean, streamID: String?): Boolean {
        synchronized(enabledStreams) {
            if (enable) enabledStreams.add(streamID) else enabledStreams.remove(streamID)
        }
        return true
    }
}
