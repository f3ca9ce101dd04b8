// Stand-in for the Zego LiveRoom SDK's reliable-message callback: the SDK ships as a copied jar with
// native libraries and no registry serves it. Written from the app's callers, not from the vendor's
// code.
package com.zego.zegoliveroom.callback;

import com.zego.zegoliveroom.entity.ZegoReliableMessage;
import com.zego.zegoliveroom.entity.ZegoReliableMessageInfo;

/**
 * Reliable messages pushed by the room. A Java interface, so that Kotlin implementers may declare
 * each parameter nullable or not.
 */
public interface IZegoReliableMessageCallback {
    void onRecvReliableMessage(String roomID, ZegoReliableMessage message);

    void onUpdateReliableMessageInfo(String roomID, ZegoReliableMessageInfo[] messageInfo);
}
