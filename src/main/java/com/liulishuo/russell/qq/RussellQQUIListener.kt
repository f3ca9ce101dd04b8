/*
 * Shared QQ listener that stores each login outcome (success, cancellation or error) in one
 * observable variable, which the authorize step reads and then clears.
 */
package com.liulishuo.russell.qq

import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Variable
import com.tencent.tauth.UiError

object RussellQQUIListener: ForwardingUIListener {
  val result = Variable<Either<Throwable, QQAuthResp>?>(null)

  override fun onComplete(response: Any?) {
    result.value = response.toAuthResp()
  }

  override fun onCancel() {
    result.value = Left(QQLoginCancelledException())
  }

  override fun onError(uiError: UiError?) {
    result.value = Left(QQLoginError(uiError))
  }
}
