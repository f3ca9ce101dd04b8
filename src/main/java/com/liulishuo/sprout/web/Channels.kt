package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

/**
 * The channels of a page's shareAction, keyed by [ShareWays.way]: what to share to a WeChat chat
 * and what to share to Moments. The page fills the one it shares to; the other stays null.
 */
data class Channels(
    val wx_friend: ShareChannelParams?,
    val wx_timeline: ShareChannelParams?
) : SPKeepable
