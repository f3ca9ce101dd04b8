/*
 * Pairs a view and a presenter for requesting an SMS code: the presenter takes a mobile number,
 * and the view reports toasts, error text or the sent-code response.
 */
package com.liulishuo.sprout.phoneRegister

import androidx.annotation.StringRes
import com.liulishuo.russell.RespondSMSWithoutCode
import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.BaseView
import com.liulishuo.sprout.base.Loggable

interface RequestCodeContract {

  interface View : BaseView<Presenter>, Loggable<View> {
    fun showToastRes(@StringRes message: Int)
    fun showErrorMsg(errorMsg : String)
    /**
     * The result given here is what VerifyCodeContract.Presenter.verifyCode later takes together
     * with the entered code.
     */
    fun onCodeSent(result: RespondSMSWithoutCode)
  }

  interface Presenter : BasePresenter, Loggable<Presenter> {
    fun requestCode(mobileNumber: String)
    override fun dispose()
  }

}
