// Stand-in for the Zego LiveRoom SDK's login callback: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.callback;

import com.zego.zegoliveroom.entity.ZegoStreamInfo;

/**
 * Told once when {@code ZegoLiveRoom.loginRoom} is done, with the streams already in the room. A
 * Java interface: the app's implementers declare the stream list both as {@code Array<out T>?} and
 * as {@code Array<T>?}, which only a Java array parameter accepts; Kotlin callers also pass lambdas.
 */
public interface IZegoLoginCompletionCallback {
    void onLoginCompletion(int errorCode, ZegoStreamInfo[] streamList);
}
