// Stand-in for the Zego Docs SDK's upload callback: the vendor's native SDK is served by no
// registry. Written from the app's callers, not from the vendor's code.
package im.zego.zegodocs.sdk.callback;

import im.zego.zegodocs.sdk.model.ZegoProgress;

/**
 * Progress of a ZegoDocsSDK.uploadFile task. A Java interface, so that Kotlin implementers may
 * declare each parameter nullable or not.
 */
public interface IZegoDocsUploadingCallback {
    void onUploading(int taskId, int errorCode, String extra, ZegoProgress progress);
}
