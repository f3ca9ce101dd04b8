package com.liulishuo.sprout.homepage

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.launcher.LauncherWechatApi
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Tells the server which WeChat account the user bound, so the binding shown at home matches the
 * server's.
 */
interface HomePageApi {

    @POST("/users/bind_wechat")
    fun refreshBindWechat(@Body param: LauncherWechatApi.WechatParam): Single<RefreshStatus>

    /** The server's answer; "ok" when the binding was taken. */
    data class RefreshStatus(val success: String?) : SPKeepable
}
