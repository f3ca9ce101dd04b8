// Stand-in for the Zego LiveRoom SDK's log-hook callback type: the SDK ships as a copied jar with
// native libraries and no registry serves it. Written from the app's callers, not from the vendor's
// code.
package com.zego.zegoliveroom.callback;

/**
 * The type {@code ZegoLiveRoom.SDKContextEx.getLogHookCallback} returns. The app returns null and
 * implements none, and the stand-in writes no engine log, so it declares no member.
 */
public interface IZegoLogHookCallback {
}
