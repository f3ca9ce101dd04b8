// Stand-in for the Zego Docs SDK's conversion callback: the vendor's native SDK is served by no
// registry. Written from the app's callers, not from the vendor's code.
package im.zego.zegodocs.sdk.callback;

import im.zego.zegodocs.sdk.model.ZegoDocsConvertInfo;

/**
 * Conversion state of an uploaded file. A Java interface, so that Kotlin implementers may declare
 * each parameter nullable or not.
 */
public interface IZegoDocsConvertStatusCallback {
    void onConvertStatus(int taskId, int errorCode, ZegoDocsConvertInfo info);
}
