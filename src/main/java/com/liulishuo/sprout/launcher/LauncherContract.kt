package com.liulishuo.sprout.launcher

import androidx.annotation.StringRes
import com.liulishuo.russell.RespondSMSWithoutCode
import com.liulishuo.sprout.Children
import com.liulishuo.sprout.User
import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.BaseView
import com.liulishuo.sprout.base.Loggable
import io.reactivex.Single

/**
 * Contract between the view, the presenter and the data source for this screen.
 */
interface LauncherContract {

    interface View : BaseView<Presenter>, Loggable<View> {
        /** The code was sent; the response carries the session for the verify screen. */
        fun onVerifyCodeSent(response: RespondSMSWithoutCode)
        fun showToast(@StringRes res: Int)
        fun showErrorMessage(msg: String)
        fun showLoading(show: Boolean)
        fun showOneKeyLoading(show: Boolean)

        /** result "1" success / "0" failure; loginChannel "1" WeChat, "2" one-tap. */
        fun trackLoginEvent(category: String, name: String, result: String, loginChannel: String, childRegistered: String)

        /** A user without a child: the child-info screen. */
        fun showChildInfoPage(user: User)

        /** A user with a child: the main screen. */
        fun goToHome()
        fun onCheckLoginFailed()
        fun onChildInfoSubmitted()
        fun finishLauncher()
    }

    interface DataSource : Loggable<DataSource> {

        /**
         * Save last login way.
         *
         * @param flag true is WeChat, otherwise Phone.
         */
        fun saveLoginWay(flag: Boolean)

        /**
         * Save User.
         */
        fun saveUser(user: User)

        /**
         * Put current user.
         */
        fun putUser(user: User)

        fun getWechatUser(): Single<User>

        /**
         * LauncherDataSource fails this with NullPointerException when there is no current user,
         * rather than completing empty.
         */
        fun getCurrentUser(): Single<User>

        /**
         * LauncherDataSource also makes the submitted child the current user's only child.
         */
        fun submitChildren(children: Children): Single<Children>

    }

    interface Presenter : BasePresenter, Loggable<Presenter> {
        /** Logs in with the access token the one-tap screen returned. */
        fun aliOneTapLogin(token: String)

        /** WeChat (or one-tap through WeChat) signed in: fetch the user and route. */
        fun onWechatAuthorized(isOneKey: Boolean)
        fun checkLoginState()

        /** Sends a verification code to [mobileNumber] (country code included). */
        fun requestVerifyCode(mobileNumber: String)
        fun submitChildrenInfo(children: Children)
    }
}
