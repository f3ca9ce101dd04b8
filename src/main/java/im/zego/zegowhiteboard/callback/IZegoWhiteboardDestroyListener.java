package im.zego.zegowhiteboard.callback;

/**
 * Answer to ZegoWhiteboardManager.destroyWhiteboardView for the whiteboard {@code whiteboardID}.
 * A Java interface, so that Kotlin implementers may declare each parameter nullable or not.
 */
public interface IZegoWhiteboardDestroyListener {
    void onDestroy(int errorCode, long whiteboardID);
}
