package im.zego.zegodocs;

/**
 * Scrolling of a docs view by the user: called while it moves ({@code false}) and once it has
 * settled ({@code true}). A Java interface, so that Kotlin implementers may declare each
 * parameter nullable or not.
 */
public interface IZegoDocsViewListener {
    void onScroll(boolean isScrollFinish);
}
