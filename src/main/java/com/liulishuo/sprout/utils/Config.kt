package com.liulishuo.sprout.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * The app's environment and the hosts every service factory and web route reads.
 *
 * SproutApplication.loadConfig sets it once per process from the config preferences
 * ([appPreferences]): `APP_ENVIRONMENT` picks the environment, `DEV_SWITCH` the build flavour,
 * `BETA_SWITCH` the build variant and `WEB_PRE_PRODUCTION_HOST_SWITCH` the pre-release web switch.
 *
 * `APP_ENVIRONMENT` holds an environment name ("" or "PRODUCATION" for production, "STAGING", or
 * any other name) or a base URL such as `http://127.0.0.1:8080`. A base URL points every host at
 * that one address (a backend on this machine, for development and tests); the environment is
 * then reported by the name [LOCAL_ENVIRONMENT]. Named environments use placeholder hostnames.
 */
object Config {

    /** The value the admin screens and the login flow store for production. */
    const val PRODUCTION_ENVIRONMENT = "PRODUCATION"
    const val STAGING_ENVIRONMENT = "STAGING"
    /** The name reported for an environment given as a base URL. */
    const val LOCAL_ENVIRONMENT = "LOCAL"

    /** [currentEnvironment] values, as sent to the Flutter and game bridges. */
    const val ENV_PRODUCTION = 0
    const val ENV_STAGING = 1
    const val ENV_OTHER = 2
    const val ENV_LOCAL = 3

    /** The build flavour whose requests ask the server for dev course content. */
    const val FLAVOR_OPEN = "open"

    private const val CHANNEL_META_DATA = "CHANNEL"
    private const val DEFAULT_CHANNEL = "official"
    private const val CHANNEL_HUAWEI = "huawei"
    private const val CHANNEL_GOOGLE = "google"

    private var environment: String = ""
    private var localBaseUrl: String? = null
    private var flavor: String = ""
    private var variant: String = "undefine"
    private var preRelease: Boolean = false

    /**
     * The environment name: "" until loadConfig runs (production), [LOCAL_ENVIRONMENT] when the
     * preference holds a base URL.
     */
    val ADMIN_ENVIRONMENT: String
        get() = environment

    /** "open", "close" or "undefine" (never set); SproutAppConfig.isBetaEnabled starts from it. */
    val BUILD_VARIANT: String
        get() = variant

    /** "" normally; [FLAVOR_OPEN] makes every request ask for dev course content. */
    val buildFlavor: String
        get() = flavor

    /** Whether web pages should use the pre-production web hosts (the admin switch). */
    val isPreRelease: Boolean
        get() = preRelease

    /** The id the backend knows this app by, sent with every request and to analytics. */
    val appId: String = "sprout"

    val isProduction: Boolean
        get() = localBaseUrl == null &&
            (environment.isEmpty() || environment == PRODUCTION_ENVIRONMENT)

    val currentEnvironment: Int
        get() = when {
            localBaseUrl != null -> ENV_LOCAL
            isProduction -> ENV_PRODUCTION
            environment == STAGING_ENVIRONMENT -> ENV_STAGING
            else -> ENV_OTHER
        }

    /**
     * Takes the `APP_ENVIRONMENT` preference. A value starting with http:// or https:// is a base
     * URL for every host; anything else is an environment name.
     */
    fun setEnvironment(value: String) {
        val trimmed = value.trim()
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            localBaseUrl = if (trimmed.endsWith("/")) trimmed else "$trimmed/"
            environment = LOCAL_ENVIRONMENT
        } else {
            localBaseUrl = null
            environment = trimmed
        }
    }

    fun setBuildFlavor(value: String) {
        flavor = value
    }

    fun setBuildVariant(value: String) {
        variant = value
    }

    fun setPreRelease(value: Boolean) {
        preRelease = value
    }

    /**
     * The base URL of the named service in the current environment, always ending in "/", as
     * Retrofit requires.
     */
    private fun host(name: String): String {
        localBaseUrl?.let { return it }
        return when {
            isProduction -> "https://$name.example.com/"
            else -> "https://$name.${environment.lowercase()}.example.com/"
        }
    }

    /** The main API (user, courses, levels); also the base of the push binding. */
    val apiHost: String get() = host("api")
    /** The backend-for-frontend of the home and course pages. */
    val bffHost: String get() = host("bff")
    /** The A/B test service. */
    val schrodingerHost: String get() = host("schrodinger")
    /** The commercial service (products, live class feedback, speak pen). */
    val commercialHost: String get() = host("commercial")
    /** The trade service (orders and payment). */
    val tradeHost: String get() = host("trade")
    val submarineHost: String get() = host("submarine")
    val accountHost: String get() = host("account")
    val platformHost: String get() = host("platform")
    val stashHost: String get() = host("stash")
    /**
     * The web pages the app opens; with the admin's pre-release switch on, production pages come
     * from the pre-production web host.
     */
    val webHost: String
        get() = if (isProduction && preRelease) host("web-pre") else host("web")
    /** Static content (JSON files and assets served as is). */
    val staticHost: String get() = host("static")
    /** The remote app configuration (SproutAppConfig); its paths are project/environment. */
    val appConfigHost: String get() = localBaseUrl?.let { "${it}app-config/" } ?: host("app-config")
    /** Analytics (ums) upload and error collection. */
    val umsHost: String get() = localBaseUrl?.let { "${it}ums/" } ?: host("ums")
    /**
     * The monitoring (Thanos) server, as the SDK's base URL (no trailing "/"); null leaves the
     * SDK's own host.
     */
    val thanosHost: String? get() = localBaseUrl?.let { "${it}thanos" }

    /** The API base URL for the push binding; it ends in "/". */
    fun getNeoApiUrl(): String = apiHost

    fun getConfigUrl(): String = "${umsHost}config"

    fun getErrorCollectUrl(): String = "${umsHost}error"

    fun getLogAppKey(): String = "YOUR_UMS_APP_KEY"

    /**
     * The distribution channel, from the manifest meta-data `CHANNEL`; "official" without one.
     */
    fun getChannel(context: Context): String {
        return try {
            val info = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            info.metaData?.get(CHANNEL_META_DATA)?.toString()?.takeIf { it.isNotEmpty() }
                ?: DEFAULT_CHANNEL
        } catch (e: PackageManager.NameNotFoundException) {
            DEFAULT_CHANNEL
        }
    }

    /** Store builds update through their store, not through the in-app updater. */
    fun isHuawei(context: Context): Boolean = getChannel(context) == CHANNEL_HUAWEI

    fun isGoogle(context: Context): Boolean = getChannel(context) == CHANNEL_GOOGLE
}
