/*
 * Describes a QQ login request (a fragment or activity host, a scope and a QR flag) and runs it as
 * a step. The step subscribes to the shared listener's result, then calls Tencent login with that
 * listener. It forwards the first non-null result to the callback and then disposes itself.
 */
package com.liulishuo.russell.qq

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.StepProcessor
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.tencent.tauth.Tencent

/**
 * Using Tencent object to perform QQ Authorize,
 * and file the authorized results into the Variable.
 */

data class QQAuthorize(
  val input: Input,
  val scope: String
) {
  sealed class Input {
    abstract val isQR: Boolean

    data class FragmentInput(val fragment: Fragment, override val isQR: Boolean = false): Input()
    data class ActivityInput(val activity: Activity, override val isQR: Boolean = false): Input()
  }

  companion object : StepProcessor<Pair<Tencent, QQAuthorize>, QQAuthResp>() {
    override fun AuthContext.invoke(
      input: Pair<Tencent, QQAuthorize>,
      android: Context,
      callback: (Either<Throwable, QQAuthResp>) -> Unit
    ): () -> Unit {
      // Returned as the cancel handle; disposing it drops the subscription.
      val disposable = CompositeDisposable()
      val (tencent, qqAuth) = input

      disposable.add(
        RussellQQUIListener.result.observable()
          .subscribe {
            // Null marks the cleared state, and the disposed check stops delivery after
            // cancellation or after the first result.
            if (!disposable.isDisposed && it != null) {
              callback(it)
              disposable()
              // Clearing the shared result keeps a later login from receiving this one's stale
              // outcome.
              RussellQQUIListener.result.value = null
            }
          }
      )

      when (val activityOrFragment = qqAuth.input) {
        is QQAuthorize.Input.FragmentInput ->
          tencent.login(activityOrFragment.fragment, qqAuth.scope, RussellQQUIListener, activityOrFragment.isQR)
        is QQAuthorize.Input.ActivityInput ->
          tencent.login(activityOrFragment.activity, qqAuth.scope, RussellQQUIListener, activityOrFragment.isQR)
      }

      return disposable
    }

    override val descriptor: Descriptor = Descriptor

    object Descriptor : com.liulishuo.russell.Descriptor
  }
}
