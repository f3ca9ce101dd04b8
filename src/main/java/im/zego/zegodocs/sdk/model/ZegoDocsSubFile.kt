/*
 * Mutable holder for a named sub-file, with an optional URL and an optional array of its pages.
 */
package im.zego.zegodocs.sdk.model

class ZegoDocsSubFile(
    var pageInfos: Array<ZegoDocsPageInfo>?,
    var fileName: String,
    var fileUrl: String?
)
