/*
 * Wraps a remote configuration library so the app can read settings, service hosts and page URLs
 * from one object. init builds the library's configuration with caching on and a data source that
 * downloads the config over HTTP/1.1 through a certificate-pinned OkHttp client. It then registers
 * a load listener that only logs, and finally selects an environment. Every reader goes through
 * AppConfig.getRoot(). fetch turns a node back into JSON text, which typed getters parse again
 * with JsonParser or the Gson helpers, while Host reads plain strings and Route builds URLs with
 * query maps. Most JSON-parsing getters catch parse failures and return a default or null instead
 * of throwing.
 */
package com.liulishuo.sprout.utils

import android.app.Application
import android.text.TextUtils

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.liulishuo.appconfig.core.AppConfig
import com.liulishuo.appconfig.core.AppConfigDataSource
import com.liulishuo.appconfig.core.OnAppConfigLoadedListener
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.api.applyCertPinner
import com.liulishuo.sprout.jsonparse.CommonJsonHelper
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.jsonparse.StrictKeeppable

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

object SproutAppConfig {

    private const val TAG = "SproutAppConfig"

    /**
     * Read once from Config when the object is first initialised and passed to the library as the
     * app identifier.
     */
    private val appId: String = Config.appId

    /**
     * Chosen by getAixChannelConfigMode from the strings "show" and "hide"; any other value,
     * including a failed read, becomes Close.
     */
    enum class AixChannelConfigMode { Show, Hide, Close }

    @JvmStatic
    fun init(application: Application) {
        SproutLog.d(TAG, "init App-Config")
        val config =
            AppConfig.Configuration(application, appId).apply {
                setEnableCache(true)
                setEnableLog(false)
                setDataSource(
                    object : AppConfigDataSource() {
                        // Called by the library with the environment and project names. execute()
                        // is synchronous, so the calling thread blocks for the whole request, and
                        // a new client is built on every call.
                        override fun loadConfig(environmentName: String, project: String): String? {
                            // The client is limited to HTTP/1.1 and passed through applyCertPinner
                            // before it is built.
                            val httpClient =
                                OkHttpClient.Builder()
                                    .protocols(listOf(Protocol.HTTP_1_1))
                                    .applyCertPinner()
                                    .build()

                            // No separator is added between host and project, so the host value
                            // must already end with one. With project "p" and environment
                            // "develop" the path ends in "p/develop".
                            val url = "${Config.appConfigHost}${project}/${environmentName}"

                            val request =
                                Request.Builder()
                                    .url(url)
                                    .get()
                                    .build()
                            val response =
                                httpClient.newCall(request).execute()
                            // use closes the response on both branches, and the body is read into
                            // a string before that happens. A non-2xx status gives null.
                            // Exceptions thrown by execute() are not caught here and reach the
                            // library.
                            return response.use {
                                if (response.isSuccessful) {
                                    SproutLog.d(TAG, "success response:$response")
                                    response.body()?.string()
                                } else {
                                    SproutLog.d(TAG, "fail response:$response")
                                    null
                                }
                            }
                        }
                    },
                )
            }
        AppConfig.init(config)
        // Only logs which environment loaded and whether remote data was used; it does not change
        // any state.
        AppConfig.addOnAppConfigLoadedListener(object : OnAppConfigLoadedListener {
            override fun onConfigLoaded(environment: String, loadedRemote: Boolean) {
                SproutLog.d(
                    TAG,
                    "environment:$environment, load remote config $loadedRemote ,app root: = ${AppConfig.getRoot()}",
                )
            }
        })
        // The environment is set after AppConfig.init, so the library is already configured when
        // it is chosen.
        this.applyEnvironment()
    }


    // 同步应用配置环境
    fun applyEnvironment() {
        // An empty ADMIN_ENVIRONMENT gives "production". "PRODUCATION" maps to "production" and
        // "STAGING" maps to "develop". Any other value is passed through unchanged, so "test"
        // stays "test".
        val environment = when {
            Config.ADMIN_ENVIRONMENT.isNotEmpty() -> {
                SproutLog.d(TAG, "ADMIN_ENVIRONMENT: ${Config.ADMIN_ENVIRONMENT}")
                when (Config.ADMIN_ENVIRONMENT) {
                    "PRODUCATION" -> "production"
                    "STAGING" -> "develop"
                    else -> Config.ADMIN_ENVIRONMENT
                }
            }

            else -> {
                "production"
            }
        }
        AppConfig.setEnvironment(environment)
    }

    /**
     * Returns the node under key as JSON text, so that callers can parse it again into the type
     * they need.
     */
    private fun fetch(key: String): String {
        return GsonCommonUtils.toJson(AppConfig.getRoot().getObject(key))
    }

    /**
     * A missing key gives an empty string instead of null, which keeps the return type non-null
     * Any.
     */
    private fun fetchConfigValue(key: String): Any {
        return AppConfig.getRoot().getObject(key) ?: ""
    }

    /**
     * 获取参与灰度测试的版本
     *
     * @return 版本列表
     */
    @JvmStatic
    private fun getBetaTestVersions(): List<String>? {
        // A failed parse returns an empty list rather than null. For isBetaEnabled this has the
        // same effect as a missing list: the build-variant default is used.
        try {
            val type = object : TypeToken<List<String>>() {}.type
            return GsonCommonUtils.fromJson<List<String>>(fetch("betaTestVersions"), type)
        } catch (e: Exception) {
            SproutLog.e(TAG, "fetch betaTestVersions error", e)
            return emptyList()
        }
    }

    /**
     * 当前版本是否是灰度版本
     */
    fun isBetaEnabled(): Boolean {
        val betaTestVersions = getBetaTestVersions()
        // The default is true only for the "open" variant. "close" and any other variant start at
        // false.
        var isBetaEnable = Config.BUILD_VARIANT == "open"
        if (Config.BUILD_VARIANT == "close") {
            isBetaEnable = false
        }
        // With no configured versions, the variant default decides the result.
        if (betaTestVersions.isNullOrEmpty()) return isBetaEnable
        // A list entry equal to "5.9.15" forces true even for the "close" variant. For example,
        // ["5.9.15"] with variant "close" returns true.
        for (version in betaTestVersions) {
            if (version == "5.9.15") {
                isBetaEnable = true
                break
            }
        }
        return isBetaEnable
    }

    fun getAixChannelConfigMode(): AixChannelConfigMode {
        val mode = runCatching {
            // The value must be a JSON string, such as "hide" in quotes, which gives Hide. An
            // object or array makes asString throw, and the default "close" then maps to Close.
            JsonParser().parse(fetch("aixChannelConfigMode")).asString
        }.getOrDefault("close")
        return when (mode) {
            "show" -> AixChannelConfigMode.Show
            "hide" -> AixChannelConfigMode.Hide
            else -> AixChannelConfigMode.Close
        }
    }

    /**
     * 获取 game 配置中指定 key 的值
     *
     */
    fun getGameConfig(key: String): JsonElement? {
        // Returns the member under key, or null if the game object lacks that key. Any parse
        // failure returns an empty JsonObject instead of null.
        return try {
            val configValue = fetch("game")
            val gameConfig = JsonParser().parse(configValue)
            gameConfig.asJsonObject[key]
        } catch (e: Exception) {
            SproutLog.e(TAG, "getGameConfig Exception", e)
            JsonObject()
        }
    }

    /**
     * 是否开启灰度更新：全局开启或用户在白名单内
     */
    fun isGrayUpdateEnabled(userId: String): Boolean {
        return try {
            val config = fetch("appUpdate")
            // An empty config string disables the gray update before any JSON parsing.
            if (config.isEmpty()) {
                return false
            }
            SproutLog.i(TAG, "app config appUpdate :$config")
            // A missing "enabled" field counts as false, so the whitelist still applies.
            val enabled = JsonParser.parseString(config).asJsonObject["enabled"]?.asBoolean ?: false
            val whiteList =
                JsonParser.parseString(config).asJsonObject["whiteList"]?.asJsonArray?.map { it.asString } ?: emptyList()

            // Either flag is enough. For example, enabled false with whiteList ["42"] and userId
            // "42" gives true, and any failure above gives false.
            return enabled || whiteList.contains(userId)
        } catch (e: Exception) {
            SproutLog.e(TAG, "getEnableGrayUpdate error", e)
            false
        }
    }

    @JvmStatic
    fun getConfigValue(key: String): Any {
        return fetchConfigValue(key)
    }

    @JvmStatic
    fun getFlutterPlayerRate(): Double {
        val rate = fetch("flutterPlayerRate")
        if (TextUtils.isEmpty(rate)) return 0.0
        return rate.toDouble()
    }

    @JvmStatic
    fun getAccountCancellation(): String? {
        // Expects a JSON string value; an absent, malformed or non-string value gives null.
        return runCatching {
            JsonParser.parseString(fetch("accountCancellation")).asString
        }.getOrElse {
            null
        }
    }

    @JvmStatic
    fun getEnableRegulatoryPay(): Boolean? {
        return runCatching {
            // Returns null rather than false when the value is absent or not a boolean, so callers
            // can tell "unset" apart from "off".
            JsonParser.parseString(fetch("enableRegulatoryPay")).asBoolean
        }.getOrElse {
            null
        }
    }

    @JvmStatic
    fun getQuitPayText(): String? {
        val result = fetch("quitPayText")
        return runCatching {
            JsonParser.parseString(result).asString
        }.getOrElse {
            null
        }
    }

    /**
     * A null input or a failed conversion both give null; values must convert to strings to fit
     * the Map<String, String> type.
     */
    fun jsonObjectToMap(jsonObject: JsonObject?): Map<String, String>? {
        var result: Map<String, String>? = null
        try {
            if (jsonObject != null) {
                val mapType = object : TypeToken<Map<String, String>>() {}.type
                result = GsonCommonUtils.fromJsonElement(jsonObject, mapType)
            }
        } catch (e: Exception) {
            SproutLog.e(TAG, "JsonObject to Map Exception", e)
        }
        return result
    }

    @JvmStatic
    fun getConfigString(key: String, map: Map<String, String>? = null): String {
        val appConfig = AppConfig.getRoot()
        return appConfig.getUrl(key, map).orEmpty()
    }

    /**
     * Plain string lookup with no parameters; a missing key gives "".
     */
    fun getConfigText(key: String): String {
        val appConfig = AppConfig.getRoot()
        return appConfig.getString(key).orEmpty()
    }

    /**
     * Each getter reads a host string through getConfigText, so an absent key gives "" rather than
     * null.
     */
    object Host {
        @JvmStatic
        fun getSproutHost(): String {
            return getConfigText("sprout")
        }

        @JvmStatic
        fun getLlspayHost(): String {
            return getConfigText("llspay")
        }

        @JvmStatic
        fun getSchrodingerHost(): String {
            return getConfigText("schrodinger")
        }

        @JvmStatic
        fun getBffHost(): String {
            return getConfigText("bff")
        }

        @JvmStatic
        fun getCommercialHost(): String {
            return getConfigText("commercial")
        }

        @JvmStatic
        fun getSubmarineHost(): String {
            return getConfigText("submarine")
        }

        @JvmStatic
        fun getSproutStaticHost(): String {
            return getConfigText("sproutStatic")
        }

        @JvmStatic
        fun getGroupServiceHost(): String {
            return getConfigText("groupService")
        }

        @JvmStatic
        fun getPushTokenHost(): String {
            return getConfigText("pushToken")
        }

        @JvmStatic
        fun getPublicCloudHost(): String {
            return getConfigText("publicCloud")
        }

        @JvmStatic
        fun getAccountHost(): String {
            return getConfigText("account")
        }
    }

    /**
     * Keys are dotted paths such as "sprout-hybrid.vipCenter" and are resolved by getConfigString.
     * Some getters add fixed parameters, for example fromGame=1 for the phonics presale page.
     */
    object Route {
        @JvmStatic
        fun getTeacherPublicityUrl(): String {
            return getConfigString("sprout-hybrid.teacherPublicity")
        }

        @JvmStatic
        fun getPhonicsPresaleUrl(): String {
            return getConfigString("sprout-hybrid.phonicsPresale", mapOf("fromGame" to "1"))
        }

        @JvmStatic
        fun getExtensionCourseDetailUrl(): String {
            return getConfigString("sprout-hybrid.extensionCourseDetail")
        }

        @JvmStatic
        fun getVipPresaleUrl(): String {
            return getConfigString("sprout-hybrid.vipPresale")
        }

        @JvmStatic
        fun getVipCenterUrl(): String {
            return getConfigString("sprout-hybrid.vipCenter")
        }

        @JvmStatic
        fun getExpCampUrl(): String {
            return getConfigString("sprout-hybrid.expCamp", mapOf("from" to "game"))
        }

        /**
         * The three caller values go into the URL map as orderId, name and upc.
         */
        @JvmStatic
        fun getGroupCodeAfterPayUrl(id: String, name: String, upc: String): String {
            return getConfigString(
                "sprout-hybrid.groupCodeAfterPay",
                mapOf("orderId" to id, "name" to name, "upc" to upc)
            )
        }

        @JvmStatic
        fun getGroupCodeFromMyInfoUrl(): String {
            return getConfigString("sprout-hybrid.groupCodeFromMyInfo")
        }

        @JvmStatic
        fun getElecAgreementUrl(): String {
            return getConfigString("sprout-hybrid.elecAgreement")
        }

        @JvmStatic
        fun getOrderCenterUrl(): String {
            return getConfigString("sprout-hybrid.orderCenter")
        }

        fun getAixPresaleUrl(): String {
            return getConfigString("sprout-hybrid.aixPresale")
        }

        fun getJoinClassUrl(): String {
            return getConfigString("sprout-hybrid.joinClass")
        }

        fun getHowStudyUrl(): String {
            return getConfigString("sprout-hybrid.howStudy")
        }

        fun getClassGuideUrl(): String {
            return getConfigString("sprout-hybrid.classGuide")
        }

        fun getAgainPurchaseUrl(): String {
            return getConfigString("sprout-hybrid.againPurchase")
        }

        fun getAixYearSaleUrl(): String {
            return getConfigString("sprout-hybrid.aixYearSale")
        }

        fun getServiceSystemUrl(): String {
            return getConfigString("sprout-hybrid.serviceSystem")
        }

        fun getAixLevelChangeUrl(): String {
            return getConfigString("sprout-hybrid.aixLevelChange")
        }

        fun getPhonicsLevelChangeUrl(): String {
            return getConfigString("sprout-hybrid.phonicsLevelChange")
        }

        fun getCourseExchangeUrl(): String {
            return getConfigString("sprout-hybrid.courseExchange")
        }

        /**
         * All three arguments are passed as URL parameters under their own names, with no checking
         * of their values.
         */
        fun getCheckOrderStatusUrl(orderId: String, orderNumber: String, ignoreJumpGroup: String): String {
            return getConfigString(
                "sprout-hybrid.checkOrderStatus",
                mapOf("orderId" to orderId, "orderNumber" to orderNumber, "ignoreJumpGroup" to ignoreJumpGroup)
            )
        }

        /**
         * This is the one route here read from the "sprout-mini-game" namespace rather than
         * "sprout-hybrid".
         */
        fun getPrepareCourseUrl(): String {
            return getConfigString("sprout-mini-game.prepareCourse")
        }

        fun getPolicyInformPersonalUrl(): String {
            return getConfigString("sprout-hybrid.policyInformPersonal")
        }

        fun getPolicyInformThirdpartyUrl(): String {
            return getConfigString("sprout-hybrid.policyInformThirdparty")
        }

        fun getAixStudyReportUrl(lessonId: String): String {
           // The caller's lessonId is combined with a fixed isTrial value of "1".
           return getConfigString("sprout-hybrid.aixStudyReport", mapOf("lessonId" to lessonId, "isTrial" to "1"))
        }
    }

    object SettingConfig {
        /**
         * getConfigObject already returns an empty object on failure; only a failure of the Gson
         * conversion itself leads to null here.
         */
        fun getSkuName(): SkuName? {
            val result = getConfigObject("skuName")
            return try {
                GsonCommonUtils.fromJsonElement<SkuName>(result, object : TypeToken<SkuName>() {}.type)
            } catch (e: Exception) {
                SproutLog.e(TAG, "cooperation error", e)
                null
            }
        }

        // 获取新用户弹窗
        fun getNewUserDialog(): NewUserPopup? {
            val result = getConfigObject("newUserDialog")
            return try {
                GsonCommonUtils.fromJsonElement<NewUserPopup>(result, object : TypeToken<NewUserPopup>() {}.type)
            } catch (e: Exception) {
                SproutLog.e(TAG, "getNewUserDialog error", e)
                null
            }
        }
    }

    /**
     * Reads any key as a JSON object. A missing value, a non-object value or a parse error is
     * logged and gives an empty JsonObject, so callers never need a null check.
     */
    fun getConfigObject(key: String): JsonObject {
        return try {
            val configValue = fetch(key)
            JsonParser.parseString(configValue).asJsonObject
        } catch (e: Exception) {
            SproutLog.e(TAG, "get $key Exception", e)
            JsonObject()
        }
    }

    /**
     * Both names are nullable, so a config that omits either one still converts.
     */
    data class SkuName(
        val aix: String?,
        val phonics: String?
    ) : SPKeepable

    fun getExternalLinkRule(): ExternalLinkRule {
        return try {
            val configJson = fetch("externalLinkRule")
            // !! turns a null parse result into an exception, which the catch converts into a
            // default rule whose three lists are empty.
            CommonJsonHelper.fromJson(configJson, ExternalLinkRule::class.java)!!
        } catch (e: Exception) {
            SproutLog.e(TAG, "getExternalLinkRule Exception", e)
            ExternalLinkRule()
        }
    }

    /**
     * Every list defaults to empty, so the fallback rule built in getExternalLinkRule holds no
     * hosts at all.
     */
    data class ExternalLinkRule(
        val hostBlackList: List<String> = emptyList(), // 域名黑名单
        val hostWhiteList: List<String> = emptyList(), // 域名白名单
        val wildcardDomainWhiteList: List<String> = emptyList() // 通配域名白名单
    ): StrictKeeppable

    /**
     * Both fields are declared non-null, but values built by Gson conversion are not checked
     * against this.
     */
    data class NewUserPopup(
        val imageUrl: String,
        val jumpUrl: String
    ): SPKeepable


    // 数据类 PreFetchPolicy 用于封装预加载策略的相关信息
    data class PreFetchPolicy(
        // 表示预加载策略是否启用
        val isEnable: Boolean,
        // 需要进行预加载的目标 URL 地址
        val url: String
    ): StrictKeeppable

    // 用于获取预加载策略的函数
    fun getPreFetchPolicy(): PreFetchPolicy? {
        // 尝试执行代码块，如果发生异常则捕获异常
        return try {
            // 从远程获取的配置 JSON 字符串中解析出 PreFetchPolicy 对象并返回
            CommonJsonHelper.fromJson(
                // 获取远程配置中与预加载策略相关的 JSON 字符串
                fetch("preFetchPolicy"),
                // 指定要解析的目标类型为 PreFetchPolicy
                PreFetchPolicy::class.java
            )!!
        } catch (e: Exception) {
            // 当捕获到异常时，打印错误信息并记录异常详情
            SproutLog.e(TAG, "getPreFetchPolicy Exception", e)
            // 返回 null 表示获取预加载策略失败
            null
        }
    }
}
