// Stand-in for the Zego LiveRoom SDK's stream entity: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.entity

/**
 * One stream in a room: whose it is and its id. Plain fields, as the app reads and writes them.
 */
class ZegoStreamInfo {
    @JvmField var userID: String = ""
    @JvmField var userName: String = ""
    @JvmField var streamID: String = ""
    @JvmField var extraInfo: String = ""
}
