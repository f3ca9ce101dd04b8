package com.liulishuo.thanossdk.api

import android.content.Context
import com.liulishuo.thanos.performance.PagePerformCollection
import com.liulishuo.thanos.user.behavior.CollectUserBehavior
import com.liulishuo.thanossdk.ContextUtils
import com.liulishuo.thanossdk.ThanosConfig
import com.liulishuo.thanossdk.ThanosHandler
import com.liulishuo.thanossdk.configKey
import com.liulishuo.thanossdk.getValue
import com.liulishuo.thanossdk.network.HttpEventListener
import com.liulishuo.thanossdk.network.ThanosNetwork
import com.liulishuo.thanossdk.network.report.NetworkErrorWatcher
import com.liulishuo.thanossdk.utils.AppCommonUtils
import com.liulishuo.thanossdk.utils.FileUtils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okhttp3.OkHttpClient
import thanos.ClientMeta
import thanos.OSType

const val TAG = "ThanosApi"

/**
 * Placeholder `api` before init; init builds the real API and replaces the globals.
 */
private object EmptyApi : Api {
    override fun init(
        context: Context,
        appId: String,
        deviceId: String,
        appSecret: String,
        userId: Long?,
        okHttpBuilder: OkHttpClient.Builder,
        debug: Boolean
    ) {
        // Set first so the user_login log inside formatUserLogin and the debug log below follow
        // the debug flag.
        ThanosSelfLog.setLogEnabled(debug)
        val metaBuilder = ClientMeta.Builder()
            .user_login(formatUserLogin(userId))
            .app_id(appId)
            .app_version(AppCommonUtils.getAppVersion(context))
            .device_id(deviceId)
            .os_type(OSType.ANDROID)
            .device_model(AppCommonUtils.getDeviceName())
            .os_version(AppCommonUtils.getOsVersion())
            .user_logged(userId != null)
            .thanos_sdk_version("4.0.11")

        val config = ThanosConfig.from(context)
        val thanosNetwork = ThanosNetwork(appId, config, appSecret, okHttpBuilder)
        val thanosHandler = ThanosHandler(config, thanosNetwork)
        thanosNetwork.register()
        val appContext = context.applicationContext
        // Stores the application context rather than the caller's, so an Activity passed in is not
        // retained.
        ContextUtils.setApplicationContext(appContext)

        if (debug) {
            // The base URL comes from the config alone (the app's setting or the config server),
            // in debug builds too.
            ThanosSelfLog.d(TAG) { "init, debug = $debug" }
        }

        val initedApi = InitedApi(config, thanosHandler, metaBuilder, thanosNetwork)
        // Recording starts with init; the config's stop switch and feature switches still apply.
        initedApi.setEnabled(true)
        initedApi.loadFeatureStates()
        initedApi.updateUserId(context, userId)

        // Publish only after feature states and the user id are loaded, so callers never see a
        // half-initialised InitedApi. Until then `api` stays EmptyApi.
        api = initedApi
        internalApi = initedApi

        NetworkErrorWatcher.createInstance(listOf("site-one.example", "site-two.example"))
        val intervalMillis = 5000L
        // Schedules the configured network report window, pushed back by 5000 ms (5 s).
        initedApi.schedulePeriodicReport(intervalMillis)

        registerCollectors()

        HttpEventListener.register()

        val thanosDir = FileUtils.getThanosDir(context)
        val tag = config.getValue(configKey)
        thanosHandler.dispatch(1000, thanosDir to tag)
    }
}

// The JVM getter names leave getApi()/getInternalApi() to the functions below.
@get:JvmName("apiInstance")
var api: Api = EmptyApi

@get:JvmName("internalApiInstance")
var internalApi: InternalApi? = null

/**
 * The SDK's entry point for the app and the collectors: a placeholder that does nothing until
 * init, then the working implementation.
 */
fun getApi(): Api = api

/**
 * The SDK's inner surface; null until init.
 */
fun getInternalApi(): InternalApi? = internalApi

val emptyResult: Unit
    get() = Unit

internal fun formatUserLogin(userId: Long?): String {
    // A null userId gives an empty user_login and user_logged false; only a non-null id is logged.
    return userId?.also { ThanosSelfLog.d(TAG) { "user_login = $it" } }?.toString() ?: ""
}

private fun registerCollectors() {
    PagePerformCollection.register()
    CollectUserBehavior.register()
}
