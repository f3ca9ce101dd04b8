package im.zego.zegowhiteboard.callback;

/**
 * Told once when ZegoWhiteboardManager.init is done; 0 means the whiteboard library is ready.
 * A Java interface, like the SDK callbacks it sits on, so that Kotlin implementers may declare
 * each parameter nullable or not.
 */
public interface IZegoWhiteboardInitListener {
    void onInit(int errorCode);
}
