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
        fun showFields(third: String, fourth: String, code: String, last: String, hint: String)
        fun showWechatLogin()
        fun showPhoneLogin()
        fun showChildInfo()
        fun showRegisterGuide()
        fun showLaunchPage()
        fun showSmsResponse(response: RespondSMSWithoutCode)
        fun setLoginEnabled(flag: Boolean)
        fun showUser(user: User)
        fun showPhone(phone: String)
        fun showCode(code: String)
        fun showMessage(@StringRes res: Int)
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
        fun checkLogin()
        fun submitChildren(children: Children)
        fun dispose()
        fun saveLoginWay(flag: Boolean)
        fun onPhoneInput(phone: String)
        fun onCodeInput(code: String)
    }
}
