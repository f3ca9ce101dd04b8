/*
 * Drives the WeChat login check for the login-way screen. checkLoginWay fetches the WeChat user on
 * the io scheduler and handles the result on the ui scheduler: on success it stores the user and
 * passes it to reportLoginSuccess, which tracks analytics and picks the next page from the user's
 * children; on failure it shows a network error. Loading is switched on when the request is
 * subscribed and off on both outcomes.
 */
package com.liulishuo.sprout.launcher

import android.annotation.SuppressLint
import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.api.rxjava1.RxJava1Api
import com.liulishuo.sprout.AbstractPresenter
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UmsSetter
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserExtra
import com.liulishuo.sprout.base.SchedulerProvider
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * 登录方式Presenter
 */
class LoginWayPresenter(
    private val umsSetter: UmsSetter,
    private val loginView: LoginWayContract.View,
    private val loginDataSource: LoginWayContract.DataSource,
    private val authEnv: AuthEnv = SproutLogin,
    private val schedulerProvider: SchedulerProvider
) : AbstractPresenter(loginView), AuthEnv by authEnv, RxJava1Api,
    LoginWayContract.Presenter {

    /**
     * Only a non-null children list leads anywhere. When it is null, nothing is saved, tracked or
     * shown, so the caller only clears loading. The third trackLoginEvent argument matches
     * is_login: "0" for an empty list and "1" otherwise.
     */
    fun reportLoginSuccess(user: User) {
        // The initComplete result is subscribed to but not awaited, so the navigation below does
        // not wait for it.
        UserExtra.initComplete(user).subscribe()
        val children = user.children
        if (children != null) {
            loginDataSource.saveLoginWay(true)
            // A user with no children counts as not logged in: is_login is 0 and the child-info
            // page is shown.
            if (children.isEmpty()) {
                SensorsEventHelper.createSensorEvent("LoginSuccess")
                    .addString("login_ways", "wechat_authorization")
                    .addNumber("is_login", 0)
                    .track()
                loginView.trackLoginEvent("1", "1", "0")
                loginView.showChildInfoPage();
            } else {
                SensorsEventHelper.createSensorEvent("LoginSuccess")
                    .addString("login_ways", "wechat_authorization")
                    .addNumber("is_login", 1)
                    .track()

                loginView.trackLoginEvent("1", "1", "1")
                loginView.goToHome()
            }
        }
    }

    override fun checkLoginWay() {
        loginDataSource.getWechatUser()
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : SingleObserver<User> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                    loginView.setLoading(true)
                }

                @SuppressLint("CheckResult")
                override fun onSuccess(user: User) {
                    // The user is saved and the ums id set before reportLoginSuccess, so both are
                    // in place before the view navigates away.
                    loginDataSource.saveUser(user)
                    umsSetter.setUserId(user.id)
                    reportLoginSuccess(user)
                    loginView.setLoading(false)
                }

                override fun onError(e: Throwable) {
                    loginView.setLoading(false)
                    loginView.trackLoginEvent("0", "1", "0")
                    loginView.showErrorMessage(SproutApplication.context!!.getString(R.string.network_request_error))
                }
            })
    }

    override fun start() {
    }
}
