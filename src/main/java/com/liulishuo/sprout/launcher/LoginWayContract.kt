/*
 * Defines the contract for LoginWayActivity. The presenter's only entry, checkLoginWay, is called
 * by the activity after it stores a WeChat access token. The data source offers login-way storage,
 * user saving and the WeChat user fetch. The view offers routing to home or child info, error
 * toasts and login tracking.
 */
package com.liulishuo.sprout.launcher

import com.liulishuo.sprout.User
import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.BaseView
import com.liulishuo.sprout.base.Loggable
import io.reactivex.Single

interface LoginWayContract {

    interface View: BaseView<Presenter>, Loggable<View> {
        fun trackLoginEvent(result: String, loginChannel: String, childRegistered: String)
        fun goToHome()
        fun showChildInfoPage()
        fun showErrorMessage(msg: String)
    }

    interface Presenter : BasePresenter, Loggable<Presenter> {
        fun checkLoginWay()
    }

    interface DataSource : Loggable<DataSource> {
        /**
         * Save last login way.
         *
         * @param flag true is WeChat, otherwise Phone.
         */
        fun saveLoginWay(flag: Boolean)

        fun saveUser(user: User)

        fun getWechatUser(): Single<User>
    }
}
