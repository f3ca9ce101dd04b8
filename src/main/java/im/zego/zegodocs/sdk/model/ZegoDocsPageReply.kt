/*
 * Mutable result for one virtual page, carrying size, format and length, with nullable image
 * bytes, file ID and image path.
 */
package im.zego.zegodocs.sdk.model

import im.zego.zegodocs.sdk.ZegoSize

class ZegoDocsPageReply(
    var vPageNumber: Int,
    var size: ZegoSize,
    var len: Int,
    var format: Int,
    var imageData: ByteArray?,
    var fileId: String?,
    var imagePath: String?
)
