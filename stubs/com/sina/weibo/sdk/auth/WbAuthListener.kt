// Stand-in for the Weibo 4.x SDK's WbAuthListener: no registry serves the 4.x Weibo SDK.
package com.sina.weibo.sdk.auth

/** The outcome of a Weibo login: a token, a cancel, or a failure. */
interface WbAuthListener {
    fun onSuccess(token: Oauth2AccessToken)
    fun cancel()
    fun onFailure(error: WbConnectErrorMessage)
}
