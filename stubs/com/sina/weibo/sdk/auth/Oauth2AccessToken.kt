// Stand-in for the Weibo 4.x SDK's Oauth2AccessToken: no registry serves the 4.x Weibo SDK.
package com.sina.weibo.sdk.auth

/**
 * The token a successful Weibo login yields, with the fields the app's own WeiboOAuthToken
 * carries. This stand-in's login never succeeds, so none is made here.
 */
class Oauth2AccessToken(
    val uid: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val phoneNum: String
)
