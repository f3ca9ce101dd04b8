package im.zego.zegowhiteboard

/**
 * Settings given to ZegoWhiteboardManager.setConfig before init: the folder the whiteboard SDK
 * writes its log files to.
 */
class ZegoWhiteboardConfig {
    var logPath: String = ""
}
