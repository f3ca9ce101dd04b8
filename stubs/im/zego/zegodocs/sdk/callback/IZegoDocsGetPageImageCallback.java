// Stand-in for the Zego Docs SDK's page-image callback: the vendor's native SDK is served by no
// registry. Written from the app's callers, not from the vendor's code.
package im.zego.zegodocs.sdk.callback;

import im.zego.zegodocs.sdk.model.ZegoDocsPageReply;

/**
 * Answer to ZegoDocsSDK.getPageImage: the page image and where it came from ({@code source}),
 * with the user data the request carried. A Java interface, so that Kotlin implementers may
 * declare each parameter nullable or not.
 */
public interface IZegoDocsGetPageImageCallback {
    void onGetPageImage(int seq, int errorCode, int status, int source, ZegoDocsPageReply reply, Object userData);
}
