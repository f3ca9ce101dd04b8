/*
 * Mutable pairing of a virtual page number with that virtual page's size.
 */
package im.zego.zegodocs.sdk.model

import im.zego.zegodocs.sdk.ZegoSize

class ZegoDocsVirtualPageInfo(
    var virtualPageNumber: Int,            ///< 虚拟页码
    var size: ZegoSize                     ///< 虚拟页面尺寸
)
