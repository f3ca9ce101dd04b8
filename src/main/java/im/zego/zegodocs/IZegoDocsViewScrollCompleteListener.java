package im.zego.zegodocs;

/**
 * Told when a scroll, page flip or PPT step of a docs view has ended, and whether it got there.
 * A Java interface, so that Kotlin implementers may declare each parameter nullable or not.
 */
public interface IZegoDocsViewScrollCompleteListener {
    void onScrollComplete(boolean result);
}
