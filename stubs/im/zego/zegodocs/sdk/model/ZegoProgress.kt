// Stand-in for the Zego Docs SDK's upload progress model: the vendor's native SDK is served by no
// registry. Written from the app's callers, not from the vendor's code.
package im.zego.zegodocs.sdk.model

/**
 * Progress of an upload, in percent.
 */
class ZegoProgress(private val uploadedPercent: Float) {
    fun getPercent(): Float = uploadedPercent
}
