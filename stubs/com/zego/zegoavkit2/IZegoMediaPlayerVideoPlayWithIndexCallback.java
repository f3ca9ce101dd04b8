// Stand-in for the Zego AVKit media player's video-frame callback: the SDK ships as a copied jar
// with native libraries and no registry serves it. Written from the app's callers, not from the
// vendor's code.
package com.zego.zegoavkit2;

/**
 * Receives the decoded video frames of one ZegoMediaPlayer. The stand-in decodes nothing, so it
 * is never called. A Java interface, so that Kotlin implementers may declare each parameter
 * nullable or not.
 */
public interface IZegoMediaPlayerVideoPlayWithIndexCallback {
    void onPlayVideoData(byte[] data, int size, ZegoVideoDataFormat format, int playerIndex);
}
