/*
 * Step that sends a WeChat auth request and then waits for the result that RussellWXEventHandler
 * publishes in its shared variable.
 */
package com.liulishuo.russell.wechat

import android.content.Context
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.StepProcessor
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.tencent.mm.opensdk.openapi.IWXAPI

data class WechatAuthorize(
  val scope: String,
  val state: String
){
  companion object : StepProcessor<Pair<IWXAPI, WechatAuthorize>, SendAuthResp>() {
    override val descriptor = Descriptor

    override fun AuthContext.invoke(
      input: Pair<IWXAPI, WechatAuthorize>,
      androidContext: Context,
      callback: (Either<Throwable, SendAuthResp>) -> Unit
    ): () -> Unit {
      val disposable = CompositeDisposable()

      // The subscription is set up before the request is sent, so the observer is already in place
      // when the response is stored.
      disposable.add(
        RussellWXEventHandler.authResult
          .observable()
          .subscribe {
            // Null means no result yet; resetting to null after delivery keeps this result from
            // completing a later authorization.
            if (!disposable.isDisposed && it != null) {
              callback(it)
              disposable()
              RussellWXEventHandler.authResult.value = null
            }
          }
      )

      // If sending fails, the step finishes with that exception and the subscription is dropped.
      try {
        sendAuthRequest(input)
      } catch (e: Exception) {
        callback(Left(e))
        disposable()
      }

      // Calling the returned disposable stops waiting for a result.
      return disposable
    }

    object Descriptor : com.liulishuo.russell.Descriptor
  }
}
