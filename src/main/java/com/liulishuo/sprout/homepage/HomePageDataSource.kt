/*
 * Gathers the home page data, refreshes the server's WeChat binding and fetches the user's join
 * codes, with each operation returned as an RxJava Single. loadData zips the stored user with the
 * current level from the two managers. refreshServersBindWXStatus calls the home page API and, on
 * success, writes the WeChat nickname into the cached user. Its server errors are turned into
 * Result values instead of error signals. getUserJoinCodes forwards a default request to the
 * confirm-order API.
 */
package com.liulishuo.sprout.homepage

import com.liulishuo.sprout.Bind
import com.liulishuo.sprout.ILevelsManager
import com.liulishuo.sprout.IUserManager
import com.liulishuo.sprout.LevelsManagerProvider
import com.liulishuo.sprout.base.Result
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManagerProvider
import com.liulishuo.sprout.Wechat
import com.liulishuo.sprout.api.ConfirmOrderApiProvider
import com.liulishuo.sprout.api.ServiceLocator
import com.liulishuo.sprout.confirmOrder.ConfirmOrderApi
import com.liulishuo.sprout.launcher.LauncherWechatApi
import com.liulishuo.sprout.network.ResponseErrorCodes
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import retrofit2.adapter.rxjava2.HttpException

class HomePageDataSource(
        val homePageApi: HomePageApi =
                ServiceLocator.get(HomePageApi::class.java),
        val joinCodesApi: ConfirmOrderApi =
                ConfirmOrderApiProvider.provide(),
        val userManager: IUserManager = UserManagerProvider.instance,
        val levelsManager: ILevelsManager = LevelsManagerProvider.instance
) : HomePageContract.DataSource {

    /**
     * An empty user Maybe makes toSingle emit NoSuchElementException, and zip then fails as a
     * whole if either source fails.
     */
    override fun loadData(): Single<HomePageData> {
        var userSingle = userManager.getUserMaybe().toSingle()
                .flatMap(UserSingleMapper)
        var levelSingle = levelsManager.getCurrentLevel()
        return Single.zip(userSingle, levelSingle, HomePageDataCombiner)
    }

    private object HomePageDataCombiner : BiFunction<User, Int, HomePageData> {
        override fun apply(user: User, level: Int): HomePageData = HomePageData(user, level)
    }

    /**
     * Wraps the user unchanged, so the flatMap leaves the value as it is.
     */
    private object UserSingleMapper : io.reactivex.functions.Function<User, Single<User>> {
        override fun apply(user: User): Single<User> = Single.just(user)
    }

    override fun refreshServersBindWXStatus(param: LauncherWechatApi.WechatParam):
            Single<Result<HomePageApi.RefreshStatus, Throwable>> {
        // Because onErrorReturn comes after map, an exception thrown while updating the local
        // cache also ends as Result.err. The returned Single therefore emits a Result instead of
        // signalling an error.
        return homePageApi.refreshBindWechat(param)
                .map(io.reactivex.functions.Function<HomePageApi.RefreshStatus, Result<HomePageApi.RefreshStatus, Throwable>> {
                    refreshLocalCacheWXBind(param.info.name)
                    Result.ok(it)
                })
                .onErrorReturn(RefreshErrorMapper)
    }

    private object RefreshErrorMapper : io.reactivex.functions.Function<Throwable, Result<HomePageApi.RefreshStatus,
            Throwable>> {
        /**
         * Error bodies are parsed only for HttpException: code 11025 becomes
         * UserIsAlreadyBindOtherAccountException and 11026 becomes
         * TheAccountIsRegisteredException. Any other code, or any non-HTTP throwable, is passed
         * back unchanged inside Result.err.
         */
        override fun apply(t: Throwable): Result<HomePageApi.RefreshStatus, Throwable> {
            return if (t is HttpException) {
                val body = t.response()?.errorBody()
                when (ResponseErrorCodes.parseErrorCode(body)) {
                    11025 -> Result.err(UserIsAlreadyBindOtherAccountException())
                    11026 -> Result.err(TheAccountIsRegisteredException())
                    else -> Result.err(t)
                }

            } else {
                Result.err(t)
            }
        }
    }

    private fun refreshLocalCacheWXBind(nick: String) {
        // Blocks the thread that runs the map until the user is read. It fails if no user is
        // stored.
        val user = userManager.getUserMaybe().toSingle().blockingGet()
        val bind = user.bind
        if (bind != null) {
            val wechat = Wechat(nick)
            bind.wechat = wechat
            //write back to memory
        } else {
            val wechat = Wechat(nick)
            // With no existing bind, a new Bind is created that carries only the WeChat entry.
            user.bind = Bind("", wechat)
        }
        userManager.saveUser(user)
    }

    override fun getUserJoinCodes(): Single<ConfirmOrderApi.JoinCodesResponse> {
        val joinCodesRequest = ConfirmOrderApi.JoinCodesRequest()
        // All query values come from a default-constructed JoinCodesRequest.
        return joinCodesApi.getJoinCodes(
                joinCodesRequest.limit,
                joinCodesRequest.courseTypes,
                joinCodesRequest.isExpired)
    }

    /**
     * These typed errors let callers tell the two mapped server codes apart from other failures.
     */
    class TheAccountIsRegisteredException : Exception()

    class UserIsAlreadyBindOtherAccountException : Exception()
}
