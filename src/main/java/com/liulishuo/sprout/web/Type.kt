package com.liulishuo.sprout.web

/**
 * What a page's shareAction channel shares ([ShareChannelParams.type]): a web page, a video,
 * music or an image. The numbers are those the app's other WeChat share bridge uses
 * (jsbridge.WxShare: 1 image, 2 video, 3 music, 4 link).
 */
enum class Type(val type: Int) {
    IMAGE(1),
    VIDEO(2),
    MUSIC(3),
    WEBPAGE(4)
}
