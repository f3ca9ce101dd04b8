// Stand-in for the Zego LiveRoom SDK's big-room-message entity: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.entity

/**
 * A big-room message handed to the IM callback. The app only names the type (its handlers ignore
 * these messages), so it carries no field.
 */
class ZegoBigRoomMessage
