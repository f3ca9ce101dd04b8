package im.zego.zegowhiteboard.callback;

/**
 * A whiteboard view scrolled, locally or from the room, to these fractions of its content. A Java
 * interface, so that Kotlin implementers may declare each parameter nullable or not.
 */
public interface IZegoWhiteboardViewScrollListener {
    void onScroll(float horizontalScrollPercent, float verticalScrollPercent);
}
