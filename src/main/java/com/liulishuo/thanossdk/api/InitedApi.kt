/*
 * Implements the SDK's public and internal API once set up. Telemetry calls are gated by the
 * enabled flag or by per-feature states, a registered ThanosDataIntercept may veto some records,
 * and each record becomes protobuf bytes inside a Thanos envelope with a freshly built
 * CommonProperty, built in a block given to ThanosHandler.launch. One CommonProperty.Builder and
 * the ClientMeta.Builder are shared state; buildCommonProperty and updateUserIdInternal both touch
 * them under the same lock, so records pick up the latest user login. updateUserId decides whether
 * this is the main process, persists or reads the user id through a file, and requests remote
 * config whose successful response schedules periodic reporting. Lifecycle, flush, cache and
 * upload commands are forwarded to the handler.
 */
package com.liulishuo.thanossdk.api

import android.content.Context
import android.os.Looper
import com.liulishuo.thanossdk.Features
import com.liulishuo.thanossdk.ThanosBroadcastReceiver
import com.liulishuo.thanossdk.ThanosConfig
import com.liulishuo.thanossdk.ThanosHandler
import com.liulishuo.thanossdk.endTimeKey
import com.liulishuo.thanossdk.getValue
import com.liulishuo.thanossdk.heartbeatIntervalKey
import com.liulishuo.thanossdk.hostKey
import com.liulishuo.thanossdk.logFileMaxSizeKey
import com.liulishuo.thanossdk.logFileValidTimeIntervalKey
import com.liulishuo.thanossdk.needStopHeartbeatKey
import com.liulishuo.thanossdk.needStopKey
import com.liulishuo.thanossdk.onlyWifiKey
import com.liulishuo.thanossdk.parseThanosConfigResponse
import com.liulishuo.thanossdk.startTimeKey
import com.liulishuo.thanossdk.interfaces.ApplicationStateListener
import com.liulishuo.thanossdk.interfaces.IFragmentLifeCycleListener
import com.liulishuo.thanossdk.interfaces.ThanosDataIntercept
import com.liulishuo.thanossdk.model.PagePerformanceStrategy
import com.liulishuo.thanossdk.network.NetworkReportSchedule
import com.liulishuo.thanossdk.network.ThanosNetwork
import com.liulishuo.thanossdk.network.report.NetworkBreakListener
import com.liulishuo.thanossdk.network.report.NetworkReportError
import com.liulishuo.thanossdk.network.report.NetworkReportHelper
import com.liulishuo.thanossdk.utils.CommonUtils
import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils
import com.liulishuo.thanossdk.utils.FileUtils
import com.liulishuo.thanossdk.utils.ThanosNameUtils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import com.liulishuo.thanossdk.utils.ThanosStreamUtil
import com.liulishuo.thanossdk.utils.TimeUtils
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.TimeZone
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okio.ByteString
import thanos.ClientCustomPerformanceMetrics
import thanos.ClientError
import thanos.ClientLog
import thanos.ClientMeta
import thanos.CommonProperty
import thanos.LiveStreamingCriticalEvent
import thanos.LiveStreamingException
import thanos.LiveStreamingMetricsCommonProperties
import thanos.LiveStreamingPerformance
import thanos.Thanos

/**
 * Gets its config, handler, client-meta builder and network through an internal constructor and
 * keeps the state held in the fields below. The Api and InternalApi contracts are both served by
 * this one instance, so app-facing and internal callers share the enabled flag, user id, intercept
 * and listeners.
 */
class InitedApi internal constructor(
        override val thanosConfig: ThanosConfig,
        private val handler: ThanosHandler,
        private val clientMetaBuilder: ClientMeta.Builder,
        private val network: ThanosNetwork
) : Api, InternalApi {

    /**
     * Starts false, so every method that checks isEnabled, such as flushLogs, clearCache and the
     * live-streaming reports, does nothing until setEnabled(true) is called.
     */
    private var enabled: Boolean = false
    /**
     * Kept apart from the login carried in clientMetaBuilder: setUserId changes only this field,
     * while updateUserIdInternal changes what records carry.
     */
    private var userId: Long? = null
    /**
     * Holds at most one intercept, and registering another replaces it. When set, it sees each
     * client log, client error and custom metric first, and a true result drops that record.
     */
    private var dataIntercept: ThanosDataIntercept? = null
    /**
     * Defaults to true, so isReportingEnabled returns true before any lifecycle callback arrives.
     */
    private var inForeground: Boolean = true
    /**
     * Keyed by Features enum names and filled by loadFeatureStates. getInternalFlagMap returns
     * this same live map, so callers see later reloads and can change it.
     */
    private val featureStates = HashMap<String, Boolean>()
    /**
     * Defaults to true and is set only by initForProcess inside updateUserId. Before that runs,
     * schedulePeriodicReport and updateUserId treat the process as the main one.
     */
    var isMainProcess = true
    private val applicationStateListeners: ArrayList<ApplicationStateListener> = ArrayList()
    /**
     * Reused for every record, and its client_meta is replaced on each build. The object also
     * serves as the lock guarding both builders.
     */
    private val commonPropertyBuilder: CommonProperty.Builder = CommonProperty.Builder()
    private var pagePerformanceStrategy: PagePerformanceStrategy = PagePerformanceStrategy.DEFAULT
    private var networkReportSchedule = NetworkReportSchedule(thanosConfig)
    /**
     * Kept free of duplicates by addNetworkBreakListener; getNetworkBreakListeners hands out this
     * same mutable list.
     */
    private val networkBreakListeners: MutableList<NetworkBreakListener> = ArrayList()

    override fun init(context: Context,
                      appId: String,
                      deviceId: String,
                      appSecret: String,
                      userId: Long?,
                      okHttpClientBuilder: OkHttpClient.Builder,
                      enableDebug: Boolean) {
        // Delegates straight to the interface's default implementation, with no extra setup here.
        super.init(context, appId, deviceId, appSecret, userId, okHttpClientBuilder, enableDebug)
    }

    override fun isEnabled(): Boolean = enabled


    override fun setEnabled(value: Boolean) {
        enabled = value
    }


    override fun isAppForeground(): Boolean = inForeground

    override fun setAppForeground(value: Boolean) {
        inForeground = value
    }

    override fun getInternalFlagMap(): HashMap<String, Boolean> = featureStates

    override fun getUserId(): Long? = userId

    fun setUserId(userId: Long?) {
        this.userId = userId
    }

    override fun getFragmentLifeCycleListeners(): List<IFragmentLifeCycleListener>? {
        return super.getFragmentLifeCycleListeners()
    }

    internal fun getHandler(): ThanosHandler = handler

    fun getClientMetaBuilder(): ClientMeta.Builder = clientMetaBuilder

    internal fun getNetwork(): ThanosNetwork = network

    fun getNetworkBreakListeners(): MutableList<NetworkBreakListener> = networkBreakListeners

    /**
     * Schedules the MSG_TYPE_REPORT window on networkReportSchedule. Other processes return at
     * once, so only a process marked main schedules reports. Start and end are read from
     * thanosConfig at call time, so a freshly parsed config applies on the next call.
     */
    fun schedulePeriodicReport(initialDelayOffset: Long) {
        if (!isMainProcess) return
        // The report window (start and end) is configured in seconds and converted to
        // milliseconds.
        val startMilli: Long = thanosConfig.getValue(startTimeKey) * 1000
        val endMilli: Long = thanosConfig.getValue(endTimeKey) * 1000

        // A set bound is pushed back by initialDelayOffset, e.g. a start of 60 s with an offset of
        // 5000 gives 60000 + 5000 = 65000 ms. An unset bound is passed as 0 without the offset,
        // and the schedule then rejects the window.
        networkReportSchedule.scheduleReport(
                NetworkReportSchedule.MSG_TYPE_REPORT,
                if (startMilli > 0) startMilli + initialDelayOffset else 0,
                if (endMilli > 0) endMilli + initialDelayOffset else 0
        )
    }

    override fun updateUserId(context: Context, userId: Long?) {
        // Must run first, because it sets isMainProcess, which the branch below reads. In the main
        // process it also persists the id and broadcasts the change.
        initForProcess(context, userId)
        // Non-main processes read the user id persisted by the main process.
        val userLogin2Request: Long? = if (isMainProcess) {
            userId
        } else {
            try {
                // toLong throws NumberFormatException for non-numeric text, such as the empty text
                // persistUserId may write. The catch turns that into null, which
                // updateUserIdInternal records as not logged in.
                getStoredUserId(context)?.toLong()
            } catch (e: NumberFormatException) {
                ThanosSelfLog.w("ThanosApi") { "userLogin2Request: $e" }
                null
            }
        }

        // The config request is asynchronous, and its callbacks run later. Failures are only
        // logged, so the current config and report schedule stay as they were.
        network.requestConfig(
                userLogin2Request?.toString(),
                object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        ThanosSelfLog.d("ThanosApi") { "onFailure" }
                        if (e is SocketTimeoutException) {
                            ThanosSelfLog.d("InitedApi") { "onFailure: Timeout occurred" }
                        }
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        // A null or non-2xx response is closed and ignored, so neither is the
                        // config reparsed nor is reporting rescheduled. After this check response
                        // is known to be non-null.
                        if (response?.isSuccessful != true) { response?.close(); return }
                        ThanosSelfLog.d("ThanosApi") { "onResponse" }
                        val body: ResponseBody? = response.body()
                        val bodyString: String? = body?.string()
                        thanosConfig.parseThanosConfigResponse(bodyString)
                        // Rescheduling after each successful fetch makes the report window follow
                        // the newest start and end values just parsed into thanosConfig.
                        schedulePeriodicReport(5000L)
                    }
                }
        )
        // Runs as soon as the config request is issued, not when it answers, so records carry the
        // new login right away.
        updateUserIdInternal(context, userLogin2Request)
    }

    /**
     * The main process writes the id before sending the user-changed broadcast, so the file
     * already holds the new value when the broadcast goes out. Any other process registers
     * ThanosBroadcastReceiver instead.
     */
    private fun initForProcess(context: Context, userId: Long?) {
        if (ThanosNameUtils.isMainProcess(context)) {
            isMainProcess = true
            persistUserId(context, userId)
            ThanosBroadcastReceiver.sendUserChanged(context)
        } else {
            isMainProcess = false
            ThanosBroadcastReceiver.register(context)
        }
    }

    /**
     * A null id removes the file. If deletion fails, the file is overwritten with empty text
     * instead, which the toLong in updateUserId rejects, yielding null.
     */
    private fun persistUserId(context: Context, userId: Long?) {
        val file = FileUtils.getThanosInfoFile(context)
        val userIdString = userId?.toString()
        if (userIdString == null) {
            if (!file.delete()) ThanosStreamUtil.writeString(file, "")
        } else {
            ThanosStreamUtil.writeString(file, userIdString)
        }
    }

    /**
     * Returns the raw file text as ThanosStreamUtil.readString gives it, with no parsing; turning
     * it into a number is left to the caller.
     */
    override fun getStoredUserId(context: Context): String? {
        val file = FileUtils.getThanosInfoFile(context)
        val readText: String? = ThanosStreamUtil.readString(file)
        return readText
    }

    /**
     * Each call yields a new uuid and creation timestamp, and client_meta is rebuilt from the
     * current clientMetaBuilder. tm_gmtoff is the default zone's raw offset in seconds, e.g. a
     * zone at UTC+05:30 gives 19800000 ms / 1000 = 19800. TimeZone.rawOffset leaves out daylight
     * saving. The lock is shared with updateUserIdInternal, so a build never runs alongside a
     * login update.
     */
    private fun buildCommonProperty(): CommonProperty {
        return synchronized(commonPropertyBuilder) {
            commonPropertyBuilder
                    .client_meta(clientMetaBuilder.build())
                    .uuid(UUID.randomUUID().toString())
                    .platform(CommonProperty.Platform.CLIENT)
                    .log_struct_created_timestamp_usec(TimeUtils.currentTimeMicros())
                    .tm_gmtoff(TimeZone.getDefault().rawOffset / 1000)
                    .build()
        }
    }

    /**
     * Order for each client log: feature-state gate, optional self-log echo, enabled gate,
     * intercept veto, thread resolution, then encoding in the launched block. The common property
     * is built before the intercept, so the intercept sees the same client meta the record would
     * carry.
     */
    override fun writeClientLog(level: Int,
                                message: String,
                                tag: String,
                                funcLine: Int,
                                fileName: String,
                                funcName: String,
                                tid: Int?,
                                mainThreadId: Int?) {
        if (!ControlFeatureStateUtils.isClientLogEnabled()) {
            return
        }

        // Echoes to the SDK's own log only when both thread ids are absent, which holds for
        // logError and its siblings. writeClientLogData always passes both ids, so its entries are
        // not echoed.
        if (tid == null && mainThreadId == null) {
            ThanosSelfLog.log(level, tag, message)
        }

        // The echo above happens even when disabled. From here on nothing is recorded unless
        // setEnabled(true) has been called.
        if (!isEnabled()) return
        val commonProperty = buildCommonProperty()
        // A true result from interceptClientLogData ends the call, and the record is never built
        // or encoded; a false result lets it go on.
        dataIntercept?.let {
            with(commonProperty) {
                if (it.interceptClientLogData(
                                client_meta.app_id,
                                client_meta.device_id,
                                client_meta.app_version,
                                client_meta.os_type,
                                client_meta.os_version,
                                client_meta.device_model,
                                client_meta.user_login,
                                level,
                                message,
                                tm_gmtoff,
                                funcLine,
                                tag,
                                fileName,
                                funcName
                        ))
                    return
            }
        }

        // A given tid wins; otherwise the calling thread's id from Process.myTid is used.
        val threadId = tid?.toLong() ?: android.os.Process.myTid().toLong()
        // With both ids given, the ids are compared, e.g. tid 1234 and mainThreadId 1234 give
        // true. Without mainThreadId, the current thread is compared with the main Looper's
        // thread.
        val isMainThread = mainThreadId?.let { threadId == it.toLong() }
                ?: let { Thread.currentThread() == Looper.getMainLooper().thread }
        ThanosSelfLog.d("ThanosApi") {
            "writeClientLog: threadId: $threadId, isMainThread: $isMainThread"
        }

        val clientLog: ClientLog = ClientLog.Builder().apply {
            log_level(ClientLog.LogLevel.fromValue(level))
            message_body(CommonUtils.truncateUtf8(message))
            // Taken after buildCommonProperty, so this print time is at or after the
            // struct-creation time in the common property.
            log_printed_timestamp_usec(TimeUtils.currentTimeMicros())
            pid(android.os.Process.myPid().toLong())
            tid(threadId)
            is_main_thread(isMainThread)
            line(funcLine)
            tag(tag)
            filename(fileName)
            func_name(funcName)
        }.build()
        // The Thanos envelope, with the payload's encoded bytes, is the block's last expression
        // and so its result. commonProperty was built on the caller's thread before launch, so its
        // uuid and timestamp reflect call time.
        handler.launch {
            val bytes = clientLog.encode()
            Thanos.Builder()
                    .common_property(commonProperty)
                    .message_name("ClientLog")
                    .message_bytes(ByteString.of(*bytes))
                    .build()
                    .encode()
        }
    }

    /**
     * Gated by the client-error feature state rather than isEnabled. The intercept can veto the
     * record as in writeClientLog, and the description passes through the same truncateUtf8 helper
     * as log messages.
     */
    override fun reportError(domain: String, code: Int, errorDescription: String) {
        if (!ControlFeatureStateUtils.isClientErrorEnabled()) return
        val commonProperty = buildCommonProperty()
        dataIntercept?.let {
            with(commonProperty) {
                if (it.interceptClientErrorLogData(
                                client_meta.app_id,
                                client_meta.device_id,
                                client_meta.app_version,
                                client_meta.os_type,
                                client_meta.os_version,
                                client_meta.device_model,
                                client_meta.user_login,
                                domain,
                                code,
                                errorDescription
                        ))
                    return
            }
        }

        val clientError = ClientError.Builder().apply {
            domain(domain)
            code(code)
            error_description(CommonUtils.truncateUtf8(errorDescription))
        }.build()
        // The envelope has the same shape as in the other reports; only message_name and the
        // payload bytes differ.
        handler.launch {
            val bytes = clientError.encode()
            Thanos.Builder()
                    .common_property(commonProperty)
                    .message_name("ClientError")
                    .message_bytes(ByteString.of(*bytes))
                    .build()
                    .encode()
        }
    }

    /**
     * The timestamp is microseconds derived from milliseconds, e.g. 1500 ms gives 1500000. It is
     * taken once, before the intercept, so the intercept and the stored metric share the same
     * value.
     */
    override fun writeCustomPerformance(domain: String,
                                        action: String,
                                        value: Double,
                                        attributes: Map<String, String>) {
        if (!ControlFeatureStateUtils.isClientCustomPerformanceMetricsEnabled()) return
        val commonProperty = buildCommonProperty()
        val timestamp = System.currentTimeMillis() * 1000
        dataIntercept?.let {
            with(commonProperty) {
                if (it.interceptClientCustomPerformanceData(
                                client_meta.app_id,
                                client_meta.device_id,
                                client_meta.app_version,
                                client_meta.os_type,
                                client_meta.os_version,
                                client_meta.device_model,
                                client_meta.user_login,
                                domain,
                                action,
                                value,
                                timestamp,
                                attributes
                        ))
                    return
            }
        }

        val performanceMetrics = ClientCustomPerformanceMetrics.Builder().apply {
            domain(domain)
            action(action)
            value(value)
            timestamp_usec(timestamp)
            attributes(attributes)
        }.build()
        handler.launch {
            val bytes = performanceMetrics.encode()
            Thanos.Builder()
                    .common_property(commonProperty)
                    .message_name("ClientCustomPerformanceMetrics")
                    .message_bytes(ByteString.of(*bytes))
                    .build()
                    .encode()
        }
    }

    /**
     * Unlike setCommonPropertyListener, the property is built when the launched block runs, so its
     * uuid and timestamp reflect that moment. The ByteArray returned by the callback becomes the
     * block's result.
     */
    override fun addCommonPropertyProvider(callback: (CommonProperty) -> ByteArray) {
        if (!isEnabled()) return
        handler.launch { callback(buildCommonProperty()) }
    }

    /**
     * Builds the property and hands it to the listener at once, on the calling thread. When
     * disabled the call is dropped, not deferred.
     */
    override fun setCommonPropertyListener(listener: (CommonProperty) -> Unit) {
        if (!isEnabled()) return
        val commonProperty: CommonProperty = buildCommonProperty()
        listener(commonProperty)
    }

    /**
     * The three live-streaming reports share one shape. The category is fixed to CORONA, provider
     * and room go into corona_properties, and the event time is in microseconds from
     * currentTimeMillis * 1000. They check isEnabled but no feature state, and none offers an
     * intercept hook.
     */
    override fun writeLiveStreamingPerformance(
            provider: LiveStreamingMetricsCommonProperties.CoronaProperties.ServiceProvider,
            room: String,
            media: LiveStreamingPerformance.MediaPerformance,
            network: LiveStreamingPerformance.NetworkPerformance
    ) {
        if (!isEnabled()) return
        val commonProperty: CommonProperty = buildCommonProperty()
        val timestamp: Long = System.currentTimeMillis() * 1000
        val metrics: LiveStreamingPerformance = LiveStreamingPerformance.Builder().apply {
            common_properties(
                    LiveStreamingMetricsCommonProperties.Builder().apply {
                        category(LiveStreamingMetricsCommonProperties.LiveStreamingCategory.CORONA)
                        corona_properties(
                                LiveStreamingMetricsCommonProperties.CoronaProperties.Builder().apply {
                                    provider(provider)
                                    room_id(room)
                                }.build()
                        )
                        event_timestamp_in_usec(timestamp)
                    }.build()
            )
            media_performance(media)
            network_performance(network)
        }.build()
        handler.launch {
            val bytes = metrics.encode()
            Thanos.Builder()
                    .common_property(commonProperty)
                    .message_name("LiveStreamingPerformance")
                    .message_bytes(ByteString.of(*bytes))
                    .build()
                    .encode()
        }
    }

    /**
     * Same wrapping as writeLiveStreamingPerformance, carrying the exception category and type,
     * with customParams stored as extra_parameters.
     */
    override fun reportLiveStreamingException(
            provider: LiveStreamingMetricsCommonProperties.CoronaProperties.ServiceProvider,
            room: String,
            exceptionCategory: String,
            exceptionType: String,
            customParams: Map<String, String>
    ) {
        if (!isEnabled()) return
        val commonProperty: CommonProperty = buildCommonProperty()
        val timestamp: Long = System.currentTimeMillis() * 1000
        val liveStreamingException: LiveStreamingException = LiveStreamingException.Builder().apply {
            common_properties(
                    LiveStreamingMetricsCommonProperties.Builder().apply {
                        category(LiveStreamingMetricsCommonProperties.LiveStreamingCategory.CORONA)
                        corona_properties(
                                LiveStreamingMetricsCommonProperties.CoronaProperties.Builder().apply {
                                    provider(provider)
                                    room_id(room)
                                }.build()

                        )
                        event_timestamp_in_usec(timestamp)
                    }.build()
            )
            exception_category(exceptionCategory)
            exception_type(exceptionType)
            extra_parameters(customParams)

        }.build()
        handler.launch {
            val bytes = liveStreamingException.encode()
            Thanos.Builder()
                    .common_property(commonProperty)
                    .message_name("LiveStreamingException")
                    .message_bytes(ByteString.of(*bytes))
                    .build()
                    .encode()
        }
    }

    /**
     * Same wrapping again, carrying the event category and type, with customParams as
     * extra_parameters, under message_name LiveStreamingCriticalEvent.
     */
    override fun reportLiveStreamingEvent(
            provider: LiveStreamingMetricsCommonProperties.CoronaProperties.ServiceProvider,
            room: String,
            eventCategory: String,
            eventType: String,
            customParams: Map<String, String>
    ) {
        if (!isEnabled()) return
        val commonProperty: CommonProperty = buildCommonProperty()
        val timestamp: Long = System.currentTimeMillis() * 1000
        val liveStreamingCriticalEvent: LiveStreamingCriticalEvent = LiveStreamingCriticalEvent.Builder().apply {
            common_properties(
                    LiveStreamingMetricsCommonProperties.Builder().apply {
                        category(LiveStreamingMetricsCommonProperties.LiveStreamingCategory.CORONA)
                        corona_properties(
                                LiveStreamingMetricsCommonProperties.CoronaProperties.Builder().apply {
                                    provider(provider)
                                    room_id(room)
                                }.build()
                        )
                        event_timestamp_in_usec(timestamp)
                    }.build()
            )
            event_category(eventCategory)
            event_type(eventType)
            extra_parameters(customParams)
        }.build()

        handler.launch {
            val bytes = liveStreamingCriticalEvent.encode()
            Thanos.Builder()
                    .common_property(commonProperty)
                    .message_name("LiveStreamingCriticalEvent")
                    .message_bytes(ByteString.of(*bytes))
                    .build()
                    .encode()
        }
    }

    /**
     * Dropped when disabled; otherwise the path goes to the handler as MSG_SET_TAG data.
     */
    override fun setLegacyTag(filePath: String) {
        if (!isEnabled()) return
        handler.sendMessageWithData(ThanosHandler.MSG_SET_TAG, filePath)
    }

    /**
     * The flag is set before listeners are told, so a listener calling isAppForeground already
     * sees true. The handler gets onApplicationForeground before setForeground(true).
     */
    override fun applicationInForeground() {
        setAppForeground(true)
        applicationStateListeners.forEach { it.onForegroundChanged(true) }
        handler.onApplicationForeground()
        handler.setForeground(true)
        ThanosSelfLog.d("ThanosApi") { "Application in foreground" }
    }

    /**
     * Mirrors applicationInForeground, but the handler gets no background hook, only
     * setForeground(false).
     */
    override fun applicationInBackground() {
        setAppForeground(false)
        applicationStateListeners.forEach { it.onForegroundChanged(false) }
        ThanosSelfLog.d("ThanosApi") { "Application in background" }
        handler.setForeground(false)
    }

    /**
     * Reporting follows foreground state alone, so it stays true until the first
     * applicationInBackground call.
     */
    override fun isReportingEnabled(): Boolean = isAppForeground()

    /**
     * Flushing is requested through MSG_FLUSH only while enabled; when disabled the call does
     * nothing.
     */
    override fun flushLogs() {
        if (!isEnabled()) return
        handler.sendMessage(ThanosHandler.MSG_FLUSH)
    }

    /**
     * Duplicates are not filtered, so registering a listener twice gives two callbacks per change,
     * and no removal method exists.
     */
    override fun registerApplicationStateListener(listener: ApplicationStateListener) {
        applicationStateListeners.add(listener)
    }

    override fun registerDataIntercept(dataIntercept: ThanosDataIntercept) {
        this.dataIntercept = dataIntercept
    }

    /**
     * Like flushLogs, sends MSG_CLEAR_CACHE only while enabled.
     */
    override fun clearCache() {
        if (!isEnabled()) return
        handler.sendMessage(ThanosHandler.MSG_CLEAR_CACHE)
    }

    /**
     * Changes the shared clientMetaBuilder itself, so later buildCommonProperty calls, which
     * rebuild client_meta from it, carry this login. user_logged is false exactly when userId is
     * null. context is not read here.
     */
    override fun updateUserIdInternal(context: Context, userId: Long?) {
        synchronized(commonPropertyBuilder) {
            commonPropertyBuilder.client_meta(
                    clientMetaBuilder
                            .user_login(formatUserLogin(userId))
                            .user_logged(userId != null)
                            .build()
            )
        }
    }

    /**
     * Integer division truncates, e.g. 2047 bytes gives 1 KB; a null size stays null.
     */
    override fun getThanosDirSizeKb(): Long? = FileUtils.getThanosDirSize()?.div(1024)

    override fun setPagePerformanceStrategy(strategy: PagePerformanceStrategy) {
        pagePerformanceStrategy = strategy
    }

    override fun getPagePerformanceStrategy(): PagePerformanceStrategy {
        return pagePerformanceStrategy
    }

    /**
     * contains uses equals, so an equal listener is added only once. remove drops the first equal
     * entry and ignores a listener that is absent.
     */
    override fun addNetworkBreakListener(listener: NetworkBreakListener) {
        if (!networkBreakListeners.contains(listener)) {
            networkBreakListeners.add(listener)
        }
    }

    override fun removeNetworkBreakListener(listener: NetworkBreakListener) {
        networkBreakListeners.remove(listener)
    }

    /**
     * Creates a fresh NetworkReportHelper on each call and passes false as the last argument. The
     * Boolean from makeReport is returned unchanged.
     */
    override fun registerReportCallbacks(
            onReportSuccess: ((Int) -> Unit)?,
            onReportError: ((NetworkReportError) -> Unit)?,
            onReportMetaError: (() -> Unit)?
    ): Boolean {
        return NetworkReportHelper().makeReport(
                onReportSuccess,
                onReportError,
                onReportMetaError,
                false
        )
    }

    /**
     * Levels from this entry are lowered by one, e.g. 3 becomes 2, before writeClientLog maps them
     * with ClientLog.LogLevel.fromValue. Null strings become "unknown". Both thread ids are
     * non-null here, so writeClientLog skips its self-log echo and uses the given tid.
     */
    override fun writeClientLogData(
            level: Int,
            message: String?,
            tag: String?,
            funcLine: Int,
            fileName: String?,
            funcName: String?,
            tid: Int,
            mainThreadId: Int
    ) {
        val clientLevel = level - 1
        writeClientLog(
                clientLevel,
                message ?: "unknown",
                tag ?: "unknown",
                funcLine,
                fileName ?: "unknown",
                funcName ?: "unknown",
                tid,
                mainThreadId
        )
    }

    /**
     * Builds one "name = value" line per setting from the config and ControlFeatureStateUtils,
     * read at call time. The last line has no trailing newline.
     */
    override fun getDefaultStatus(): String {
        var result = ""
        result += "host = ${thanosConfig.getValue(hostKey)}\n"
        result += "needStop = ${thanosConfig.getValue(needStopKey)}\n"
        result += "needStopHeartbeat = ${thanosConfig.getValue(needStopHeartbeatKey)}\n"
        result += "onlyWifi = ${thanosConfig.getValue(onlyWifiKey)}\n"
        result += "heartbeatInterval = ${thanosConfig.getValue(heartbeatIntervalKey)}\n"
        result += "logFileMaxSize = ${thanosConfig.getValue(logFileMaxSizeKey)}\n"
        result += "logFileValidTimeInterval = ${thanosConfig.getValue(logFileValidTimeIntervalKey)}\n"
        result += "isCollectClientLog = ${ControlFeatureStateUtils.isClientLogEnabled()}\n"
        result += "isCollectNetworkMetrics = ${ControlFeatureStateUtils.isNetworkMetricsEnabled()}\n"
        result += "isCollectClientError = ${ControlFeatureStateUtils.isClientErrorEnabled()}\n"
        result += "isCollectWebViewPagePerformance = ${ControlFeatureStateUtils.isWebViewPagePerformanceEnabled()}\n"
        result += "isCollectAppLaunchTime = ${ControlFeatureStateUtils.isAppLaunchTimeEnabled()}\n"
        result += "isCollectClientPagePerformance = ${ControlFeatureStateUtils.isClientPagePerformanceEnabled()}\n"
        result += "isCollectClientAppStateEvent = ${ControlFeatureStateUtils.isClientAppStateEventEnabled()}\n"
        result += "isCollectClientPageEvent = ${ControlFeatureStateUtils.isClientPageEventEnabled()}\n"
        result += "isCollectClientActionEvent = ${ControlFeatureStateUtils.isClientActionEventEnabled()}\n"
        result += "isCollectClientCustomPerformanceMetrics = ${ControlFeatureStateUtils.isClientCustomPerformanceMetricsEnabled()}\n"
        result += "isCollectClientCrashReport = ${ControlFeatureStateUtils.isClientCrashReportEnabled()}"
        return result
    }

    /**
     * Toggles only the SDK's self-logging through ThanosSelfLog; it changes neither enabled nor
     * any feature state.
     */
    override fun setDebugEnabled(enabled: Boolean) {
        ThanosSelfLog.setLogEnabled(enabled)
    }

    /**
     * Overwrites one entry per Features value with the current config value, and leaves other keys
     * untouched. Call it again after the config changes to refresh the map.
     */
    fun loadFeatureStates() {
        Features.values().forEach {
            featureStates[it.name] = thanosConfig.getValue(it.key)
        }
    }

    /**
     * logError through logVerbose pass fixed levels 1 to 5 straight to writeClientLog, without the
     * minus one applied by writeClientLogData. Null strings become "unknown", and with no thread
     * ids the entry is echoed to the self-log.
     */
    override fun logError(tag: String?, message: String?, funcLine: Int, fileName: String?, funcName: String?) {
        writeClientLog(
                1,
                message ?: "unknown",
                tag ?: "unknown",
                funcLine,
                fileName ?: "unknown",
                funcName ?: "unknown",
                null,
                null
        )
    }

    override fun logDebug(tag: String?, message: String?, funcLine: Int, fileName: String?, funcName: String?) {
        writeClientLog(
                2,
                message ?: "unknown",
                tag ?: "unknown",
                funcLine,
                fileName ?: "unknown",
                funcName ?: "unknown",
                null,
                null
        )
    }

    override fun logInfo(tag: String?, message: String?, funcLine: Int, fileName: String?, funcName: String?) {
        writeClientLog(
                3,
                message ?: "unknown",
                tag ?: "unknown",
                funcLine,
                fileName ?: "unknown",
                funcName ?: "unknown",
                null,
                null
        )
    }

    override fun logWarning(tag: String?, message: String?, funcLine: Int, fileName: String?, funcName: String?) {
        writeClientLog(
                4,
                message ?: "unknown",
                tag ?: "unknown",
                funcLine,
                fileName ?: "unknown",
                funcName ?: "unknown",
                null,
                null
        )
    }

    override fun logVerbose(tag: String?, message: String?, funcLine: Int, fileName: String?, funcName: String?) {
        writeClientLog(
                5,
                message ?: "unknown",
                tag ?: "unknown",
                funcLine,
                fileName ?: "unknown",
                funcName ?: "unknown",
                null,
                null
        )
    }

    /**
     * Pause and resume go to the handler even when disabled, unlike flushLogs and clearCache.
     */
    override fun pauseUpload() {
        handler.sendMessage(ThanosHandler.MSG_PAUSE_UPLOAD)
    }

    override fun resumeUpload() {
        handler.sendMessage(ThanosHandler.MSG_RESUME_UPLOAD)
    }
}
