/*
 * Wraps the SDK sign-on handler so that every authorization outcome lands in one process-wide
 * variable that WeiboAuthorize watches. Each authorize variant runs the shared Listener, chained
 * with the caller's listener when one is given. recycle hands the handler back to the strategy
 * that created it.
 */
package com.liulishuo.russell.weibo

import android.app.Activity
import android.content.Intent
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.Variable
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage
import com.sina.weibo.sdk.auth.sso.SsoHandler

class WeiboHandler(activity: Activity,
                   val from: WeiboHandlerStrategy) : SsoHandler(activity) {
  companion object {
    /**
     * Null means no outcome is pending, and WeiboAuthorize resets it to null after delivering one.
     */
    internal val result = Variable<Either<Throwable, WeiboOAuthToken>?>(null)
  }

  // Publishes every authorization outcome into the shared result variable
  private object Listener : WbAuthListener {
    override fun onSuccess(token: Oauth2AccessToken) {
      result.value = Right(token.weiboOAuthToken)
    }

    override fun cancel() {
      result.value = Left(WbCancelled)
    }

    override fun onFailure(error: WbConnectErrorMessage) {
      result.value = Left(WbConnectError(error))
    }
  }

  fun recycle() {
    this.from.release(this)
  }

  fun authorizeOrDefault(listener: WbAuthListener?) {
    if (listener != null) {
      // Falls back to Listener alone when andThen yields null, so the shared outcome is still
      // published.
      super.authorize(Listener.andThen(listener) ?: Listener)
    } else {
      super.authorize(Listener)
    }
  }

  fun authorizeClientSsoOrDefault(listener: WbAuthListener?) {
    if (listener != null) {
      super.authorizeClientSso(Listener.andThen(listener) ?: Listener)
    } else {
      super.authorizeClientSso(Listener)
    }
  }

  fun authorizeWebOrDefault(listener: WbAuthListener?) {
    if (listener != null) {
      super.authorizeWeb(Listener.andThen(listener) ?: Listener)
    } else {
      super.authorizeWeb(Listener)
    }
  }

  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    try {
      // Reattaches Listener when no listener is set, so an SDK callback still publishes an
      // outcome.
      authListener = authListener ?: Listener
    } catch (e: Exception) {
      e.printStackTrace()
    }

    // Failures here are only printed and are not passed back to the activity.
    try {
      super.authorizeCallBack(requestCode, resultCode, data)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
