package im.zego.zegowhiteboard.callback;

import im.zego.zegowhiteboard.ZegoWhiteboardView;

/**
 * Whiteboards added to or removed from the room by others, and errors of the whiteboard
 * library. A Java interface, so that Kotlin implementers may declare each parameter nullable or
 * not.
 */
public interface IZegoWhiteboardManagerListener {
    void onWhiteboardAdded(ZegoWhiteboardView whiteboardView);

    void onWhiteboardRemoved(long whiteboardID);

    void onError(int errorCode);
}
