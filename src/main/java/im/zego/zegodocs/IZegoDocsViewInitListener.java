package im.zego.zegodocs;

/**
 * Told once when ZegoDocsViewManager.init is done; 0 means the docs library is ready. A Java
 * interface, like the SDK callbacks it sits on, so that Kotlin implementers may declare each
 * parameter nullable or not.
 */
public interface IZegoDocsViewInitListener {
    void onInit(int errorCode);
}
