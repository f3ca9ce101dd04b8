package com.liulishuo.sprout.launcher

/**
 * The body the app sends when it tells the backend which WeChat account the user bound: the home
 * page refreshes the server's binding with it and then stores the WeChat nickname locally.
 */
interface LauncherWechatApi {

    /** The bound WeChat account. */
    data class WechatParam(val info: WechatInfo)

    /** [name] is the WeChat nickname shown in the app. */
    data class WechatInfo(val name: String)
}
