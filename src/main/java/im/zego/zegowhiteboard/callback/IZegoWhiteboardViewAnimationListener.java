package im.zego.zegowhiteboard.callback;

/**
 * A PPT animation command that arrived on a whiteboard, for the docs view to play. A Java
 * interface, so that Kotlin implementers may declare each parameter nullable or not.
 */
public interface IZegoWhiteboardViewAnimationListener {
    void onPlayAnimation(String animationCmd);
}
