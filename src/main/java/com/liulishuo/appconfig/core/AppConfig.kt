package com.liulishuo.appconfig.core

import android.app.Application
import android.util.Log
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The app's remote configuration: web routes, API bases, extra values and meta data for one
 * project and environment. [setEnvironment] loads the config of that environment in the background
 * from the [AppConfigDataSource]; until it arrives (or when it fails), the copy cached by an earlier
 * run stands in, when caching is on. [getRoot] reads the merged values, the fresh ones first.
 */
object AppConfig {

    private const val TAG = "AppConfig"

    /** What [init] needs: the app, its project name, and where to load the config from. */
    class Configuration(internal val application: Application, internal val project: String) {
        internal var cacheEnabled = true
        internal var logEnabled = false
        internal var dataSource: AppConfigDataSource? = null
        internal var converter: AppConfigRawDataConverter = AppConfigRawDataConverter.GSON

        fun setEnableCache(enable: Boolean) = apply { cacheEnabled = enable }

        fun setEnableLog(enable: Boolean) = apply { logEnabled = enable }

        fun setDataSource(dataSource: AppConfigDataSource) = apply { this.dataSource = dataSource }
    }

    /** The values of the current environment; a snapshot, so later loads do not change it. */
    class Values internal constructor(private val root: Root) {

        /** A web route with its placeholders filled from [params]. */
        fun getUrl(key: String, params: Map<String, String>?): String? = root.resolveUrl(key, params)

        /** An API base, or else a text value of the extras or meta data. */
        fun getString(key: String): String? =
            root.getApiBase(key) ?: root.getExtraValue(key) as? String ?: root.getMeta(key) as? String

        /** An extra value (any JSON type, as Gson reads it), or else an API base or meta value. */
        fun getObject(key: String): Any? = root.getExtraValue(key) ?: root.getApiBase(key) ?: root.getMeta(key)

        override fun toString(): String = root.getMergedValues().toString()
    }

    private var configuration: Configuration? = null

    private val listeners = CopyOnWriteArrayList<OnAppConfigLoadedListener>()

    private val loader = Executors.newSingleThreadExecutor { Thread(it, "app-config") }

    @Volatile
    private var root = Root(null, null)

    /** Counts [setEnvironment] calls, so a load for an environment left meanwhile is dropped. */
    @Volatile
    private var generation = 0

    fun init(configuration: Configuration) {
        this.configuration = configuration
    }

    fun addOnAppConfigLoadedListener(listener: OnAppConfigLoadedListener) {
        listeners += listener
    }

    fun getRoot(): Values = Values(root)

    /** Switches to the environment [name] and loads its config; [init] must have run. */
    fun setEnvironment(name: String) {
        val config = checkNotNull(configuration) { "AppConfig.init has not run" }
        InternalEnv(config.application).setCurrentEnvironment(name)
        val current = synchronized(this) { ++generation }
        root = Root(null, if (config.cacheEnabled) readCache(config, name) else null)
        loader.execute { load(config, name, current) }
    }

    private fun load(config: Configuration, environment: String, current: Int) {
        val fresh = try {
            config.dataSource?.loadConfig(environment, config.project)?.let { it to config.converter.parse(it) }
        } catch (e: Exception) {
            log(config, "loading $environment failed: $e")
            null
        }
        synchronized(this) {
            if (current != generation) return
            if (fresh != null) {
                root = root.copy(fresh = fresh.second)
                if (config.cacheEnabled) runCatching { cacheFile(config, environment).writeText(fresh.first) }
            }
        }
        log(config, "loaded $environment: ${fresh != null}")
        listeners.forEach { it.onConfigLoaded(environment, fresh != null) }
    }

    private fun readCache(config: Configuration, environment: String): AppConfigRoot? =
        runCatching { config.converter.parse(cacheFile(config, environment).readText()) }.getOrNull()

    private fun cacheFile(config: Configuration, environment: String): File =
        File(config.application.filesDir, "appconfig_${config.project}_$environment.json")

    private fun log(config: Configuration, message: String) {
        if (config.logEnabled) Log.d(TAG, message)
    }
}
