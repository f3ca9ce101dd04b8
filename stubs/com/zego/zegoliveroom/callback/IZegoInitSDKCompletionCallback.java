// Stand-in for the Zego LiveRoom SDK's init callback: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.callback;

/**
 * Told once when {@code ZegoLiveRoom.initSDK} is done; 0 means success. A Java interface so that
 * Kotlin callers can pass a lambda.
 */
public interface IZegoInitSDKCompletionCallback {
    void onInitSDK(int errorCode);
}
