package com.liulishuo.dmp.model

/**
 * 给russell接口所需
 * 的参数.
 */
data class RussellParams(
    var token: String,
    var appId: String,
    var deviceId: String,
    var sDeviceId: String
)
