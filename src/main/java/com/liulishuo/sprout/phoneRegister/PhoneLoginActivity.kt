/*
 * Abstract activity that implements the request-code view by showing both string-resource messages
 * and plain error text as short toasts; subclasses supply the presenter.
 */
package com.liulishuo.sprout.phoneRegister

import androidx.annotation.StringRes
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.utils.ToastUtil

abstract class PhoneLoginActivity: BaseActivity(), RequestCodeContract.View {

  override fun showToastRes(@StringRes message: Int) {
    ToastUtil.showShortResource(this, message)
  }

  override fun showErrorMsg(errorMsg: String) {
    ToastUtil.showShort(this, errorMsg)
  }

  /**
   * lateinit, so reading it before a subclass assigns it throws
   * UninitializedPropertyAccessException.
   */
  override lateinit var presenter: RequestCodeContract.Presenter

  override fun resolve(): RequestCodeContract.View? = super.resolve()
}
