package im.zego.zegowhiteboard.callback;

/**
 * The zoom of a whiteboard view changed: the whole scale and the offsets it is drawn at, so a
 * docs view under it can follow. A Java interface, so that Kotlin implementers may declare each
 * parameter nullable or not.
 */
public interface IZegoWhiteboardViewScaleListener {
    void onScaleChanged(float scaleFactor, float transX, float transY);
}
