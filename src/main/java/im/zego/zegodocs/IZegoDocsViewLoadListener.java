package im.zego.zegodocs;

/**
 * Told once when a docs view has loaded (0) or failed to load its file or sheet. A Java
 * interface, so that Kotlin implementers may declare each parameter nullable or not.
 */
public interface IZegoDocsViewLoadListener {
    void onLoadFile(int errorCode);
}
