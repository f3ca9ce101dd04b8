/*
 * Declares the verification step after a code is sent. The presenter checks the entered code
 * against the response from the request step and submits children. The view navigates to home or
 * learn-plan creation and records tracking events. The data source updates children and stores
 * whether login used WeChat.
 */
package com.liulishuo.sprout.phoneRegister

import androidx.annotation.StringRes
import com.liulishuo.russell.RespondSMSWithoutCode
import com.liulishuo.sprout.Children
import com.liulishuo.sprout.User
import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.BaseView
import com.liulishuo.sprout.base.Loggable
import io.reactivex.Single

interface VerifyCodeContract {

  interface View : BaseView<RequestCodeContract.Presenter> {
    fun trackAuthResult(success: String)
    fun showToastRes(@StringRes message: Int)
    fun showWarningRes(@StringRes message: Int)

    fun goToCreateLearnPlan()
    fun trackRegisterSuccess()

    fun goToHome()
    fun onUserLoggedIn(user: User)
    fun trackLoginResult(result: String, childRegistered: String)
  }

  interface Presenter : BasePresenter {
    fun verifyCode(result: RespondSMSWithoutCode, code: String)
    fun submitChildren(children: Children)
    override fun dispose()
  }

  interface DataSource : Loggable<DataSource> {
    /**
     * Returns an RxJava 2 Single, unlike the RxJava 1 types used by RequestCodePresenter.
     */
    fun updateChildren(children: Children): Single<Children>
    fun saveLoginWay(isWechat: Boolean)
  }
}
