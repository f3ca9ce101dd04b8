package com.liulishuo.sprout.homepage

import com.liulishuo.sprout.base.Result
import com.liulishuo.sprout.confirmOrder.ConfirmOrderApi
import com.liulishuo.sprout.launcher.LauncherWechatApi
import io.reactivex.Single

/**
 * What the home page asks of its data: the user with the current level, the WeChat binding kept
 * in step with the server, and the user's join codes.
 */
interface HomePageContract {

    interface DataSource {
        fun loadData(): Single<HomePageData>

        /** Never signals onError: a failure comes as Result.err. */
        fun refreshServersBindWXStatus(param: LauncherWechatApi.WechatParam):
                Single<Result<HomePageApi.RefreshStatus, Throwable>>

        fun getUserJoinCodes(): Single<ConfirmOrderApi.JoinCodesResponse>
    }
}
