// Stand-in for the Zego Docs SDK's file-load callback: the vendor's native SDK is served by no
// registry. Written from the app's callers, not from the vendor's code.
package im.zego.zegodocs.sdk.callback;

import im.zego.zegodocs.sdk.model.ZegoDocsSubFile;

/**
 * Told once when ZegoDocsSDK.loadFile is done: the file's sub files (sheets, or one document).
 * A Java interface, so that Kotlin implementers may declare each parameter nullable or not.
 */
public interface IZegoDocsLoadCallback {
    void onLoad(int seq, int errorCode, int status, String fileId, ZegoDocsSubFile[] subFiles);
}
