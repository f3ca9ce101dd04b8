/*
 * A plain mutable holder for one whiteboard's properties, where strings default to empty, numbers
 * to zero except pptStep at 1, and h5Extra to null.
 */
package im.zego.zegowhiteboard.model

class ZegoWhiteboardViewModel {
    var name: String = ""
    var whiteboardID: Long = 0
    var createTime: Long = 0
    var roomId: String = ""
    var pageCount: Int = 0
    var aspectWidth: Int = 0
    var aspectHeight: Int = 0
    var pptStep = 1

    var horizontalScrollPercent: Float = 0f
    var verticalScrollPercent: Float = 0f

    var fileInfo: ZegoFileInfoModel = ZegoFileInfoModel()
    var h5Extra:String? = null
}
