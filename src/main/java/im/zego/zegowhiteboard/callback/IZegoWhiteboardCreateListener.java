package im.zego.zegowhiteboard.callback;

import im.zego.zegowhiteboard.ZegoWhiteboardView;

/**
 * Answer to ZegoWhiteboardManager.createWhiteboardView: 0 and the new whiteboard's view, or an
 * error code and no view. A Java interface, so that Kotlin implementers may declare each
 * parameter nullable or not.
 */
public interface IZegoWhiteboardCreateListener {
    void onCreate(int errorCode, ZegoWhiteboardView whiteboardView);
}
