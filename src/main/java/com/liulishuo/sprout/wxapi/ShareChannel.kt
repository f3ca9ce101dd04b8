package com.liulishuo.sprout.wxapi

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX

/**
 * Where a WeChat share goes: a chat ([PL_FRIENDS]) or Moments ([PL_CIRCLE]); [scene] is the
 * OpenSDK's value for it.
 */
enum class ShareChannel(val scene: Int) {
    PL_FRIENDS(SendMessageToWX.Req.WXSceneSession),
    PL_CIRCLE(SendMessageToWX.Req.WXSceneTimeline)
}
