package com.liulishuo.sprout.phoneRegister

import androidx.annotation.StringRes
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.utils.ToastUtil

abstract class PhoneLoginActivity: BaseActivity(), RequestCodeContract.View {

  override fun showToastRes(@StringRes message: Int) {
    ToastUtil.showResToast(this , message)
  }

  override fun showErrorMsg(errorMsg: String) {
    ToastUtil.showTextToast(this, errorMsg)
  }

  /**
   * Must be assigned before any view callback reads it; reading it earlier throws.
   */
  override lateinit var presenter: RequestCodeContract.Presenter
}
