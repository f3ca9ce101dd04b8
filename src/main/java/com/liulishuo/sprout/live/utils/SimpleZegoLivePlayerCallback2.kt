/*
 * Implements IZegoLivePlayerCallback2 with an empty body for every method, so a subclass overrides
 * only the playback events it handles, such as play state, quality, decoder errors or first
 * frames, and drops the rest silently.
 */
package com.liulishuo.sprout.live.utils

import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback2
import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality

open class SimpleZegoLivePlayerCallback2 : IZegoLivePlayerCallback2 {
  override fun onVideoDecoderError(code: Int, extraCode: Int, streamId: String?) {
  }

  override fun onPlayStateUpdate(stateCode: Int, streamId: String?) {
  }

  override fun onRenderRemoteVideoFirstFrame(streamId: String?) {
  }

  override fun onPlayQualityUpdate(streamId: String?, quality: ZegoPlayStreamQuality?) {
  }

  override fun onRecvRemoteVideoFirstFrame(streamId: String?) {
  }

  /**
   * Join-live invitations and end-join commands are ignored here as well unless a subclass
   * overrides them.
   */
  override fun onInviteJoinLiveRequest(seq: Int, fromUserId: String?, fromUserName: String?, roomId: String?) {
  }

  override fun onVideoSizeChangedTo(streamId: String?, width: Int, height: Int) {
  }

  override fun onRecvRemoteAudioFirstFrame(streamId: String?) {
  }

  override fun onRecvEndJoinLiveCommand(fromUserId: String?, fromUserName: String?, roomId: String?) {
  }

  override fun onRemoteCameraStatusUpdate(streamID: String?, status: Int, reason: Int) {
  }

  override fun onRemoteMicStatusUpdate(streamID: String?, status: Int, reason: Int) {
  }
}
