// Stand-in for the Zego LiveRoom SDK's publish-quality entity: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.entity

/**
 * Quality of the published stream; the app reads [quality] (0 and 1 good, 2 and above weak).
 */
class ZegoPublishStreamQuality {
    @JvmField var quality: Int = 0
}
