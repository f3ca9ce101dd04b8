/*
 * Gives every IZegoIMCallback method an empty body, so a subclass overrides only the user, room
 * message, big room message or online count events it needs and ignores the rest.
 */
package com.liulishuo.sprout.live.utils

import com.zego.zegoliveroom.callback.im.IZegoIMCallback
import com.zego.zegoliveroom.entity.ZegoBigRoomMessage
import com.zego.zegoliveroom.entity.ZegoRoomMessage
import com.zego.zegoliveroom.entity.ZegoUserState

open class SimpleZegoIMCallback : IZegoIMCallback {
  override fun onUserUpdate(listUser: Array<out ZegoUserState>?, updateType: Int) {
  }

  override fun onRecvRoomMessage(roomId: String?, members: Array<out ZegoRoomMessage>?) {
  }

  override fun onRecvBigRoomMessage(roomId: String?, messages: Array<out ZegoBigRoomMessage>?) {
  }

  override fun onUpdateOnlineCount(roomId: String?, onlineCount: Int) {
  }

}
