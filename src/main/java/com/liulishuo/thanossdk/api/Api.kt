package com.liulishuo.thanossdk.api

import android.content.Context
import com.liulishuo.thanossdk.interfaces.ApplicationStateListener
import com.liulishuo.thanossdk.interfaces.IFragmentLifeCycleListener
import com.liulishuo.thanossdk.interfaces.ThanosDataIntercept
import com.liulishuo.thanossdk.model.PagePerformanceStrategy
import com.liulishuo.thanossdk.network.report.NetworkBreakListener
import com.liulishuo.thanossdk.network.report.NetworkReportError
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okhttp3.OkHttpClient
import thanos.CommonProperty
import thanos.LiveStreamingMetricsCommonProperties
import thanos.LiveStreamingPerformance

/**
 * Every member has a default body, so an implementation overrides only what it supports. The
 * others return null, -1, "nothing", false or true.
 */
interface Api {


    fun setPagePerformanceStrategy(strategy: PagePerformanceStrategy) {
        notImplemented()
    }


    /**
     * The default returns null even after setPagePerformanceStrategy is called, so callers must
     * handle a missing strategy.
     */
    fun getPagePerformanceStrategy(): PagePerformanceStrategy? {
        return null
    }


    /**
     * The default gives null rather than an empty list, so callers must treat null as no
     * listeners.
     */
    fun getFragmentLifeCycleListeners(): List<IFragmentLifeCycleListener>? {
        return null
    }

    /**
     * SDK 初始化
     * 
     * @param context 上下文
     * @param appId 应用ID
     * @param deviceId 设备ID
     * @param appSecret 应用密钥
     * @param userId 用户ID（可选）
     * @param okHttpBuilder OkHttp构建器
     * @param debug 默认为false
     */
    fun init(
        context: Context,
        appId: String,
        deviceId: String,
        appSecret: String,
        userId: Long? = null,
        okHttpBuilder: OkHttpClient.Builder,
        debug: Boolean = false
    ) {
       
    }

    fun registerApplicationStateListener(applicationStateListener: ApplicationStateListener) {
        notImplemented()
    }

    fun registerDataIntercept(thanosDataIntercept: ThanosDataIntercept) {
        notImplemented()
    }


    fun addCommonPropertyProvider(callback: (CommonProperty) -> ByteArray) {
        notImplemented()
    }
    fun setCommonPropertyListener(callback: (CommonProperty) -> Unit) {
        notImplemented()
    }

    fun updateUserId(context: Context, userId: Long? = null) {
        notImplemented()
    }
    
    /**
     * 获取当前用户ID
     * @return 当前用户ID，默认实现返回-1
     */
    fun getUserId(): Long? {
        // The return type is nullable but the default gives -1L, so callers should treat both null
        // and -1 as no user.
        return -1L
    }

    /**
     * Whether the app is in the foreground; true until the SDK knows otherwise.
     */
    fun isAppForeground(): Boolean = true

    fun getDefaultStatus(): String {
        // The default is the fixed word "nothing", not an empty string, so a blank check will not
        // detect it.
        return "nothing"
    }

    fun pauseUpload() {
        notImplemented()
    }
    fun resumeUpload() {
        notImplemented()
    }

    fun addNetworkBreakListener(listener: NetworkBreakListener) {
        notImplemented()
    }
    fun removeNetworkBreakListener(listener: NetworkBreakListener) {
        notImplemented()
    }

    /**
     * Any callback may be null to skip that event. The Boolean tells whether registration took
     * effect; the default always returns false.
     */
    fun registerReportCallbacks(
        onReport: ((Int) -> Unit)?,
        onFail: ((NetworkReportError) -> Unit)?,
        onAllFinish: (() -> Unit)?
    ): Boolean{
        return false
    }

    /**
     * The duration unit is not fixed here. Attributes default to an empty map, so callers may
     * leave them out.
     */
    fun writeCustomPerformance(
        domain: String,
        action: String,
        duration: Double,
        attributes: Map<String, String> = emptyMap()
    ) {
        notImplemented()
    }

    /**
     * 错误日志
     * 
     * @param domain 错误域
     * @param code 错误码
     * @param originErrorDescription 原始错误描述
     */
    fun reportError(domain: String, code: Int, originErrorDescription: String) {
        notImplemented()
    }

    /**
     * 启动性能监控
     */
    fun startPerformanceMonitoring() {
        notImplemented()
    }

    /**
     * 停止性能监控
     */
    fun stopPerformanceMonitoring() {
        notImplemented()
    }

    /**
     * A funcLine of -1 and names of "unknown" mean the call site was not supplied. Tag and message
     * may be null.
     */
    fun logVerbose(
        tag: String?, message: String?, funcLine: Int = -1,
        fileName: String? = "unknown",
        funcName: String? = "unknown"
    ) {
        notImplemented()
    }

    fun logDebug(
        tag: String?, message: String?, funcLine: Int = -1,
        fileName: String? = "unknown",
        funcName: String? = "unknown"
    ) {
        notImplemented()
    }

    fun logInfo(
        tag: String?, message: String?, funcLine: Int = -1,
        fileName: String? = "unknown",
        funcName: String? = "unknown"
    ) {
        notImplemented()
    }

    fun logWarning(
        tag: String?, message: String?, funcLine: Int = -1,
        fileName: String? = "unknown",
        funcName: String? = "unknown"
    ) {
        notImplemented()
    }

    fun logError(
        tag: String?, message: String?, funcLine: Int = -1,
        fileName: String? = "unknown",
        funcName: String? = "unknown"
    ) {
        notImplemented()
    }

    /**
     * Unlike the logX methods, extraBool1 and extraBool2 have no default and follow defaulted
     * parameters, so a caller who skips the location arguments must pass them by name.
     */
    fun writeClientLogData(level: Int, tag: String?, message: String?, mFuncLine: Int = -1,
                           mFileName: String? = "unknown",
                           mClassName: String? = "unknown",
                           extraBool1: Int, extraBool2: Int) {
        notImplemented()
    }

    /**
     * 写入直播性能监控数据
     * 
     * @param serviceProvider 直播服务提供方
     * @param roomId 房间ID
     * @param mediaPerformance 媒体性能数据
     * @param networkPerformance 网络性能数据
     */
    fun writeLiveStreamingPerformance(
        serviceProvider: LiveStreamingMetricsCommonProperties.CoronaProperties.ServiceProvider,
        roomId: String,
        mediaPerformance: LiveStreamingPerformance.MediaPerformance,
        networkPerformance: LiveStreamingPerformance.NetworkPerformance
    ) {
        notImplemented()
    }
    
    /**
     * 上报直播事件
     * 
     * @param serviceProvider 直播服务提供方
     * @param event_category 事件分类
     * @param event_type 事件类型
     * @param extra_parameters 扩展参数
     */
    fun reportLiveStreamingEvent(
        serviceProvider: LiveStreamingMetricsCommonProperties.CoronaProperties.ServiceProvider,
        roomId: String,
        event_category: String,
        event_type: String,
        extra_parameters: Map<String, String>
    ) {
        notImplemented()
    }
    
    /**
     * 上报异常信息
     * 
     * @param serviceProvider 直播服务提供方
     * @param exception_category 异常分类
     * @param exception_type 异常类型
     * @param extra_parameters 扩展参数
     */
    fun reportLiveStreamingException(
        serviceProvider: LiveStreamingMetricsCommonProperties.CoronaProperties.ServiceProvider,
        roomId: String,
        exception_category: String,
        exception_type: String,
        extra_parameters: Map<String, String>
    ) {
        notImplemented()
    }
    
    /**
     * 立即上报所有待上传的日志
     */
    fun flushLogs() {
        notImplemented()
    }

    /**
     * 检查当前是否允许上报
     * 
     * @return true 如果允许上报，false 否则
     */
    fun isReportingEnabled(): Boolean = true

    /**
     * 清除Thanos SDK的本地数据
     */
    fun clearCache() {
        notImplemented()
    }
    
    /**
     * 设置调试日志开关
     * 
     * @param enabled 是否开启调试日志
     */
    fun setDebugEnabled(enabled: Boolean) {
        notImplemented()
    }
}

/**
 * The default body of the Api members an implementation does not support (before init, every
 * member but init): the call is only noted in the SDK's own log.
 */
internal fun notImplemented() {
    ThanosSelfLog.d("ThanosApi") { "not available before init" }
}
