package com.liulishuo.sprout.utils

import com.liulishuo.sprout.web.Channels
import com.liulishuo.sprout.web.ShareWays

/**
 * The way a page's shareAction shares ([ShareWays.way]): the first channel the page filled, a
 * WeChat chat before Moments; "" when it filled none.
 */
fun shareWayOf(channels: Channels): String = when {
    channels.wx_friend != null -> ShareWays.WX_FRIEND.way
    channels.wx_timeline != null -> ShareWays.WX_TIMELINE.way
    else -> ""
}
