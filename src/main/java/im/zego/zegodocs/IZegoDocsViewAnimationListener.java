package im.zego.zegodocs;

/**
 * A PPT animation the docs view played because of the user, for the whiteboard to pass on to the
 * room. A Java interface, so that Kotlin implementers may declare each parameter nullable or not.
 */
public interface IZegoDocsViewAnimationListener {
    void onPlayAnimation(String animationCmd);
}
