/*
 * Mutable holder for one document page: its number, size, orientation, content string and
 * thumbnail URL, plus an optional array of the virtual pages it is cut into.
 */
package im.zego.zegodocs.sdk.model

import im.zego.zegodocs.sdk.ZegoSize

class ZegoDocsPageInfo(
    var pageNumber: Int,                            ///< 页码
    var size: ZegoSize,                             ///< 当前页面尺寸
    var orientation: Int,                           ///< 当前页面方向
    var virtualPageInfos: Array<ZegoDocsVirtualPageInfo>?,  ///< 切图页面数据
    var pageData: String,                           ///< 分页内容
    var thumbnailUrl: String
)
