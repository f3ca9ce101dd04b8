package im.zego.zegowhiteboard.model

/**
 * The document a whiteboard is laid over, as stored in the whiteboard's content: the docs file id
 * and name, the key to open it with, and its type (512 dynamic PPT, 1 PPT, 2 doc, 4 sheet, 8 PDF,
 * 16 image). An empty fileID means a plain whiteboard without a document.
 */
class ZegoFileInfoModel {
    var fileID: String = ""
    var fileName: String = ""
    var authKey: String = ""
    var fileType: Int = 0
}
