// Stand-in for the Zego LiveRoom SDK's user entity: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.entity

/**
 * A user addressed by a custom command; the app fills both fields.
 */
class ZegoUser {
    @JvmField var userID: String = ""
    @JvmField var userName: String = ""
}
