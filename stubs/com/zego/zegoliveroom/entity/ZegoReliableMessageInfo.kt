// Stand-in for the Zego LiveRoom SDK's reliable-message-info entity: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.entity

/**
 * Handed to IZegoReliableMessageCallback.onUpdateReliableMessageInfo. The app only names the
 * type, so it carries no field.
 */
class ZegoReliableMessageInfo
