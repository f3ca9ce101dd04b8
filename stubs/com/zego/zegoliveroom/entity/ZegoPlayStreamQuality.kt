// Stand-in for the Zego LiveRoom SDK's play-quality entity: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.entity

/**
 * Quality of a played stream. The app logs every field and hands the object on; [quality] 0 is
 * the best grade. Rates are frames or kilobits per second, times are milliseconds.
 */
class ZegoPlayStreamQuality {
    @JvmField var width: Int = 0
    @JvmField var height: Int = 0
    @JvmField var quality: Int = 0
    @JvmField var vnetFps: Double = 0.0
    @JvmField var vdjFps: Double = 0.0
    @JvmField var vdecFps: Double = 0.0
    @JvmField var vrndFps: Double = 0.0
    @JvmField var vkbps: Double = 0.0
    @JvmField var anetFps: Double = 0.0
    @JvmField var adjFps: Double = 0.0
    @JvmField var adecFps: Double = 0.0
    @JvmField var arndFps: Double = 0.0
    @JvmField var akbps: Double = 0.0
    @JvmField var audioBreakRate: Double = 0.0
    @JvmField var videoBreakRate: Double = 0.0
    @JvmField var rtt: Int = 0
    @JvmField var pktLostRate: Int = 0
    @JvmField var peerToPeerDelay: Int = 0
    @JvmField var peerToPeerPktLostRate: Int = 0
    @JvmField var delay: Int = 0
}
