// Stand-in for the Zego LiveRoom SDK's reliable-message entity: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.entity

/**
 * A reliable room message; the app copies every field into JSON for the game.
 */
class ZegoReliableMessage {
    @JvmField var type: String = ""
    @JvmField var latestSeq: Long = 0
    @JvmField var content: String = ""
    @JvmField var fromUserId: String = ""
    @JvmField var fromUserName: String = ""
    @JvmField var sendTime: Long = 0
}
