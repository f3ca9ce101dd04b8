package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

/**
 * What `getAuthData` tells a page about the app and its user: the app id, the user's token
 * (empty when logged out), the device ids and the user's login name.
 */
data class AuthDataModel(
    val appId: String?,
    val token: String,
    val deviceId: String?,
    val fallbackDeviceId: String?,
    val login: String
) : SPKeepable
