/*
 * Base IZegoRoomCallback whose methods only write the event name to the debug log, so a subclass
 * keeps a trace of every room event it does not override. Connection loss, reconnects, kick-outs
 * and stream changes pass through without any state change.
 */
package com.liulishuo.sprout.live.utils

import com.liulishuo.sprout.utils.SproutLog
import com.zego.zegoliveroom.callback.IZegoRoomCallback
import com.zego.zegoliveroom.entity.ZegoStreamInfo

open class SimpleZegoRoomCallback : IZegoRoomCallback {
  private val TAG = "IZegoRoomCallback"

  override fun onStreamExtraInfoUpdated(listStream: Array<out ZegoStreamInfo>?, roomId: String?) {
    SproutLog.d(TAG, "onStreamExtraInfoUpdated")
  }

  override fun onReconnect(errorCode: Int, roomId: String?) {
    SproutLog.d(TAG, "onReconnect")
  }

  override fun onKickOut(reason: Int, roomId: String?, customReason: String?) {
    SproutLog.d(TAG, "onKickOut")
  }

  override fun onDisconnect(errorCode: Int, roomId: String?) {
    SproutLog.d(TAG, "onDisconnect")
  }

  override fun onTempBroken(errorCode: Int, roomId: String?) {
    SproutLog.d(TAG, "onTempBroken")
  }

  override fun onStreamUpdated(type: Int, listStream: Array<out ZegoStreamInfo>, roomID: String) {
    SproutLog.d(TAG, "onStreamUpdated")
  }

  /**
   * This one logs under a separate tag and includes the sender's id, name and the command content.
   */
  override fun onRecvCustomCommand(userId: String?, userName: String?, content: String?, roomId: String?) {
    SproutLog.d("LiveRoomManager", "onRecvCustomCommand userId: $userId userName = $userName content = $content")
  }
}
