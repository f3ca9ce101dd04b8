// Stand-in for the Weibo 4.x SDK's WbConnectErrorMessage: no registry serves the 4.x Weibo SDK.
package com.sina.weibo.sdk.auth

/** Why a Weibo login failed: a code and a message. */
class WbConnectErrorMessage(val errorCode: String?, val errorMessage: String?)
