/*
 * Hooks that receive the app and device context plus event-specific fields for three kinds of
 * client data: plain logs, error logs and custom performance timings. Each hook returns a Boolean,
 * and the default implementations all return false.
 */
package com.liulishuo.thanossdk.interfaces

import thanos.OSType

/**
 * The defaults (userId "unknown", level 8) live on the interface, so overriding methods cannot
 * redeclare them, and callers that omit these arguments get these values.
 */
interface ThanosDataIntercept {

    /**
     * 拦截客户端日志数据
     */
    fun interceptClientLogData(
        appId: String,
        deviceId: String,
        appVersion: String,
        osType: OSType,
        osVersion: String,
        deviceModel: String,
        userId: String = "unknown",
        logType: Int,
        message: String,
        level: Int = 8,
        code: Int?,
        tag: String?,
        stackTrace: String?,
        extra: String?,
    ): Boolean = false

    /**
     * 拦截客户端错误上报数据
     */
    fun interceptClientErrorLogData(
        appId: String,
        deviceId: String,
        appVersion: String,
        osType: OSType,
        osVersion: String,
        deviceModel: String,
        userId: String = "unknown",
        domain: String,
        code: Int,
        errorDescription: String,
    ): Boolean = false

    /**
     * 自定义的性能日志上报
     */
    fun interceptClientCustomPerformanceData(
        appId: String,
        deviceId: String,
        appVersion: String,
        osType: OSType,
        osVersion: String,
        deviceModel: String,
        userId: String = "unknown",
        domain: String,
        action: String,
        duration: Double,
        timestamp: Long,
        attributes: Map<String, String>,
    ): Boolean = false
}
