// Stand-in for the Zego LiveRoom SDK's player callback: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.zegoliveroom.callback;

import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality;

/**
 * Events of the streams this client plays. A Java interface: the app's implementers declare the
 * same parameters nullable in one class and non-null in another, which only platform types allow.
 */
public interface IZegoLivePlayerCallback2 {
    /** 0 means the stream plays. */
    void onPlayStateUpdate(int stateCode, String streamID);

    void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality quality);

    void onInviteJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID);

    void onRecvEndJoinLiveCommand(String fromUserID, String fromUserName, String roomID);

    void onVideoSizeChangedTo(String streamID, int width, int height);

    void onRecvRemoteVideoFirstFrame(String streamID);

    void onRenderRemoteVideoFirstFrame(String streamID);

    void onRecvRemoteAudioFirstFrame(String streamID);

    void onRemoteCameraStatusUpdate(String streamID, int status, int reason);

    void onRemoteMicStatusUpdate(String streamID, int status, int reason);

    void onVideoDecoderError(int codecID, int errorCode, String streamID);
}
