package im.zego.zegowhiteboard.core

/**
 * Turns a result code of the whiteboard SDK into the code the whiteboard listeners get. Success
 * stays 0. The manager picks its own public code for each failed request (3040002 list, 3040003
 * create, 3040004 destroy, 3000001 not sent), so any other SDK code is passed on as it is.
 */
object ErrorCodeMapper {

    @JvmStatic
    fun mappingCode(errorCode: Int): Int = errorCode
}
