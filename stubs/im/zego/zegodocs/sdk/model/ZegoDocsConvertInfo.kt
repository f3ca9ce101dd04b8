// Stand-in for the Zego Docs SDK's conversion info model: the vendor's native SDK is served by no
// registry. Written from the app's callers, not from the vendor's code.
package im.zego.zegodocs.sdk.model

/**
 * State of a file's conversion (16 means done) and, once done, the file id.
 */
class ZegoDocsConvertInfo(private val convertStatus: Int, private val convertedFileId: String?) {
    fun getStatus(): Int = convertStatus
    fun getFileId(): String? = convertedFileId
}
