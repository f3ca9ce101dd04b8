// Stand-in for the Zego LiveRoom SDK's get-reliable-message callback: the SDK ships as a copied jar
// with native libraries and no registry serves it. Written from the app's callers, not from the
// vendor's code.
package com.zego.zegoliveroom.callback;

import com.zego.zegoliveroom.entity.ZegoReliableMessage;

/**
 * Answer to {@code ZegoLiveRoomReliableMessage.getReliableMessage}. A Java interface, so that
 * Kotlin implementers may declare each parameter nullable or not.
 */
public interface IZegoGetReliableMessageCallback {
    void onGetReliableMessage(int errorCode, String roomID, ZegoReliableMessage[] messages);
}
