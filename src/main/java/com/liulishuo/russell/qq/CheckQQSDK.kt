/*
 * Checks, before a QQ login, that the QQ app is installed and supports single sign-on. If either
 * check fails, the step fails with a specific exception; otherwise it passes the authorize request
 * on unchanged. The callback always runs before this returns, so nothing remains to cancel.
 */
package com.liulishuo.russell.qq

import android.content.Context
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.StepProcessor
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.emptyDisposable
import com.tencent.tauth.Tencent

/**
 * Checks whether QQ SDK is available
 */
object CheckQQSDK: StepProcessor<Pair<Tencent, QQAuthorize>, QQAuthorize>() {
  override fun AuthContext.invoke(
    input: Pair<Tencent, QQAuthorize>,
    android: Context,
    callback: (Either<Throwable, QQAuthorize>) -> Unit
  ): () -> Unit {
    val (tencent, qqAuthorize) = input
    val activity = qqAuthorize.asActivity()

    // Without an activity the check is skipped and the authorize input is passed on.
    if (activity != null) {
      // Installation is tested first, so a missing app reports not-installed rather than SSO
      // unsupported.
      if (!tencent.isQQInstalled(activity)) {
        callback(Either.left(QQNotInstalledException()))

      } else if (!tencent.isSupportSSOLogin(activity)) {
        callback(Either.left(QQSsoNotSupportedException()))
      } else {
        callback(Either.right(qqAuthorize))
      }
    } else {
      callback(Either.right(qqAuthorize))
    }

    // All work is done by now, so disposing has no effect.
    return emptyDisposable()
  }

  override val descriptor: Descriptor
    get() = Descriptor

  object Descriptor: com.liulishuo.russell.Descriptor {
    override fun toString(): String = "descriptor for CheckQQSDK"
  }
}
