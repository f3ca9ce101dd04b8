/*
 * Empty implementation of IZegoLivePublisherCallback: every publish state, capture, join request
 * and quality event is a no-op, so subclasses override only what they need, and
 * onPublishQualityUpdate takes non-null parameters unlike the others.
 */
package com.liulishuo.sprout.live.utils

import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback
import com.zego.zegoliveroom.entity.ZegoPublishStreamQuality

open class SimpleZegoLivePublisherCallback : IZegoLivePublisherCallback {
  override fun onPublishStateUpdate(stateCode: Int, streamId: String?, streamInfo: HashMap<String, Any>?) {

  }

  override fun onCaptureVideoFirstFrame() {

  }

  override fun onCaptureVideoSizeChangedTo(width: Int, height: Int) {

  }

  override fun onCaptureAudioFirstFrame() {

  }

  override fun onJoinLiveRequest(seq: Int, fromUserId: String?, fromUserName: String?, roomId: String?) {

  }

  override fun onPublishQualityUpdate(streamId: String, streamQuality: ZegoPublishStreamQuality) {

  }

}
