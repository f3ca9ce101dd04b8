// Stand-in for the Zego LiveRoom SDK's user-state entity: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.entity

/**
 * A user who joined or left a room, as told by the IM callback. [updateFlag] 1 means joined;
 * [roomRole] 1 is the room's host.
 */
class ZegoUserState {
    @JvmField var userID: String = ""
    @JvmField var userName: String = ""
    @JvmField var updateFlag: Int = 0
    @JvmField var roomRole: Int = 0
}
