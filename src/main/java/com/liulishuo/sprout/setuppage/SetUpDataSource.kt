/*
 * Implements the setup data source on top of Retrofit services and the user manager. Each
 * dependency has a default, so tests can pass in substitutes. Logout is chained to local sign-out,
 * and the alarm flag is turned into a request body.
 */
package com.liulishuo.sprout.setuppage

import com.liulishuo.sprout.IUserManager
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.CommonApi

import io.reactivex.Completable
import io.reactivex.Single

class SetUpDataSource(
    val setUpApi: SetUpApi = Api.createService(SetUpApi::class.java),
    val commonApi: CommonApi = Api.createService(CommonApi::class.java),
    val joinCodeApi: JoinCodeApi = Api.createNoAuthApiStashHost(JoinCodeApi::class.java),
    val userManager: IUserManager = UserManager
) : SetUpContract.DataSource {
    // The local session is cleared whether or not the server call succeeds.
    override fun logOut(): Completable {
        // andThen signs out locally only after the DELETE completes. doOnError signs out on
        // failure but still passes the error on, so the subscriber sees it.
        return setUpApi.logOut()
            .andThen(Completable.fromRunnable { userManager.logout() })
            .doOnError { userManager.logout() }
    }

    override fun updateStudyNotification(open: Boolean): Single<CommonApi.StudyNotificationResponse> {
        // The server takes the flag as a number: open true sends StudyAlarm(1) and false sends
        // StudyAlarm(0).
        return commonApi.postStudyNotification(CommonApi.StudyNotification(CommonApi.StudyAlarm(if (open) 1 else 0)))
    }

    override fun fetchJoinCodes(): Single<JoinCodeApi.JoinCodesResponse> {
        // Limit, course types and the expiry filter all come from a request built with its default
        // values.
        val request = JoinCodeApi.JoinCodesRequest()
        return joinCodeApi.fetchJoinCodes(
            request.limit,
            request.courseTypes,
            request.isExpired
        )
    }
}
