package com.liulishuo.russell.weibo

import android.app.Activity
import com.liulishuo.russell.LoginCancelled
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage

/** Marks the errors of the Weibo login. */
interface WeiboException

/** The user backed out of the Weibo login. */
object WbCancelled : Exception("Weibo login cancelled"), WeiboException, LoginCancelled

/** Weibo ended the login with [error]. */
class WbConnectError(val error: WbConnectErrorMessage) :
    Exception("Weibo login error ${error.errorCode}: ${error.errorMessage}"), WeiboException

/** The SDK's token as the login flow's token. */
val Oauth2AccessToken.weiboOAuthToken: WeiboOAuthToken
    get() = WeiboOAuthToken(uid, accessToken, refreshToken, expiresAt, phoneNum)

/** One listener that tells this and then [another] of every Weibo outcome. */
fun WbAuthListener.andThen(another: WbAuthListener): WbAuthListener? {
    val first = this
    return object : WbAuthListener {
        override fun onSuccess(token: Oauth2AccessToken) {
            first.onSuccess(token)
            another.onSuccess(token)
        }

        override fun cancel() {
            first.cancel()
            another.cancel()
        }

        override fun onFailure(error: WbConnectErrorMessage) {
            first.onFailure(error)
            another.onFailure(error)
        }
    }
}

/** A new handler for each login, dropped when the login is over. */
val defaultStrategy: WeiboHandlerStrategy = object : WeiboHandlerStrategy {
    override fun createHandler(activity: Activity): WeiboHandler = WeiboHandler(activity, this)
}
