// Stand-in for the Zego Docs SDK's init callback: the vendor's native SDK is served by no
// registry. Written from the app's callers, not from the vendor's code.
package im.zego.zegodocs.sdk.callback;

/**
 * Told once when ZegoDocsSDK.init is done; 0 means success. A Java interface, so that Kotlin
 * implementers may declare each parameter nullable or not.
 */
public interface IZegoDocsInitCallback {
    void onInit(int sessionId, int errorCode);
}
