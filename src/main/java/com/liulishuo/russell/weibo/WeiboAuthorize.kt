/*
 * Runs Weibo authorization as a step that turns an Activity into a WeiboOAuthToken. It subscribes
 * to WeiboHandler's shared outcome before starting the SDK, so an outcome published during the
 * authorize call is still caught. It delivers one outcome to the callback and then disposes. The
 * returned function cancels the subscription.
 */
package com.liulishuo.russell.weibo

import android.app.Activity
import android.content.Context
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.StepProcessor
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.sina.weibo.sdk.WbSdk

object WeiboAuthorize : StepProcessor<Activity, WeiboOAuthToken>() {
  object Descriptor : com.liulishuo.russell.Descriptor

  override val descriptor: com.liulishuo.russell.Descriptor = Descriptor

  override operator fun AuthContext.invoke(
    input: Activity,
    context: Context,
    callback: (Either<Throwable, WeiboOAuthToken>) -> Unit): () -> Unit =
    CompositeDisposable().also { disposable ->
      disposable += WeiboHandler.result.observable().subscribe {
        // Skips the null values and anything after disposal, so the callback runs at most once.
        if (!disposable.isDisposed && it != null) {
          callback(it)
          disposable()

          WeiboHandler.result.value = null
        }
      }

      try {
        WbSdk.checkInit()
        val handler = WeiboHandlerStrategy.strategy.createHandler(input)
        try {
          handler.authorizeOrDefault(null)
        } finally {
          handler.recycle()
        }
      } catch (e: Exception) {
        // Without this the flow would wait forever for an outcome that never comes.
        if (!disposable.isDisposed) {
          // An exception from the init check, handler creation or authorize call is reported as
          // this type.
          callback(Left(WeiboNotInitializedException(e)))
          disposable()
        }
      }
    }
}
