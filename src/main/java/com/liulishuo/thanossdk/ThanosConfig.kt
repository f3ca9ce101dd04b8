package com.liulishuo.thanossdk

import android.content.Context
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's persisted settings: what the config server sends (base URL, switches, intervals,
 * the network report window and hosts) and the feature switches, each read through a typed [Key]
 * so that a missing value reads as the key's default.
 */
interface ThanosConfig {

    /**
     * Runs [x] on one editor and commits all its writes together.
     */
    fun edit(x: (Editor.() -> Unit))

    fun getString(key: String, defValue: String?): String?

    fun getInt(key: String, defValue: Int): Int

    fun getLong(key: String, defValue: Long): Long

    fun getFloat(key: String, defValue: Float): Float

    fun getBoolean(key: String, defValue: Boolean): Boolean

    fun getStringSet(key: String, defValue: Set<String>): Set<String>

    fun contains(key: String): Boolean

    interface Editor {
        fun putStringSet(key: String, value: Set<String>)
        fun putString(key: String, value: String)
        fun putInt(key: String, value: Int)
        fun putLong(key: String, value: Long)
        fun putFloat(key: String, value: Float)
        fun putBoolean(key: String, value: Boolean)
        fun remove(key: String)
        fun clear()
    }

    companion object {
        /**
         * Name of the shared preferences that hold the config; a setting such as the base URL
         * ("host") can be written there before init.
         */
        const val PREFS_NAME = "thanos_config"

        fun from(context: Context): ThanosConfig =
            ThanosConfigSPImpl(context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }
}

fun ThanosConfig.setMessageServiceState(jsonArray: JSONArray?) {
    parseThanosMessageServiceState(jsonArray)
}

fun ThanosConfig.setNetworkReportInfo(jsonObject: JSONObject?) {
    parseNetworkReportInfo(jsonObject)
}

fun <V> ThanosConfig?.getValue(k: Key<V>): V {
    return k.retrieve(this)
}

fun <V> ThanosConfig.Editor.putValue(k: Key<V>, o: V) {
    k.put(this, o)
}

/**
 * A feature switch entry: a boolean stored under the switch's name.
 */
fun NamedKey<Boolean>.toKey(): Key<Boolean> = typedBoolean(this)

// Binds a named key to its typed getter and setter; missing values fall back to the key's default.
fun <V> createKey(
    key: NamedKey<V>,
    read: ThanosConfig.(String, V) -> V?,
    write: ThanosConfig.Editor.(String, V) -> Unit
): Key<V> {
    return object : Key<V> {
        override fun put(editor: ThanosConfig.Editor, v: V?) {
            // A null value is written as the key's default, so null is never stored.
            write(editor, key.key, v ?: key.defVal)
        }

        override fun retrieve(config: ThanosConfig?): V {
            // A null config reads as the key's default without touching storage.
            config ?: return key.defVal
            return read(config, key.key, key.defVal) ?: key.defVal
        }
    }
}

fun typedBoolean(
    key: NamedKey<Boolean>
): Key<Boolean> =
    createKey(key, ThanosConfig::getBoolean, ThanosConfig.Editor::putBoolean)

fun typedInt(
    key: NamedKey<Int>
): Key<Int> =
    createKey(key, ThanosConfig::getInt, ThanosConfig.Editor::putInt)

fun typedLong(
    key: NamedKey<Long>
): Key<Long> =
    createKey(key, ThanosConfig::getLong, ThanosConfig.Editor::putLong)

fun typedString(
    key: NamedKey<String>
): Key<String> =
    createKey(key, ThanosConfig::getString, ThanosConfig.Editor::putString)

fun typedStringSet(
    key: NamedKey<Set<String>>
): Key<Set<String>> =
    createKey(key, ThanosConfig::getStringSet, ThanosConfig.Editor::putStringSet)

/**
 * The base URL of the Thanos server: config requests and uploads go to it. The app's setting or
 * the config server may store another one.
 */
var hostKey = typedString(NamedKey("host", "https://collector.example"))

val needStopKey = typedBoolean(NamedKey("needStop", false))

val needStopHeartbeatKey = typedBoolean(NamedKey("needStopHeartbeat", false))

val onlyWifiKey = typedBoolean(NamedKey("onlyWifi", false))

val heartbeatIntervalKey = typedInt(NamedKey("heartbeatInterval", 60))

val logFileMaxSizeKey = typedInt(NamedKey("logFileMaxSize", 512000))

val logFileValidTimeIntervalKey = typedInt(NamedKey("logFileValidTimeInterval", 432000))

val networkReportHostsKey =
    typedStringSet(NamedKey("networkReportHosts", emptySet<String>()))

val startTimeKey = typedLong(NamedKey("start", 0L))

val endTimeKey = typedLong(NamedKey("end", 0L))

/**
 * The tag of the log files (InternalApi.setLegacyTag), kept across launches.
 */
val configKey = typedString(NamedKey("tag", ""))

internal fun ThanosConfig.parseThanosConfigResponse(response: String?) {
    // A null or empty response returns early and leaves every stored value unchanged.
    if (response.isNullOrEmpty()) {
        return
    }

    try {
        // A malformed response throws here, before edit starts, so it is only logged and nothing
        // is written.
        val respObj = JSONObject(response)
        edit {
            // A response without a host keeps the base URL in use.
            respObj.optString("host").takeIf { it.isNotBlank() }?.let { putValue(hostKey, it) }
            // optInt gives 0 when the field is missing, so an absent interval is stored as 5, not
            // the key's default of 60.
            val heartbeatInterval = respObj.optInt("heartbeatInterval")
            // The heartbeat interval is never below 5.
            putValue(heartbeatIntervalKey, if (heartbeatInterval < 5) 5 else heartbeatInterval)
            putValue(needStopKey, respObj.optBoolean("needStop"))
            putValue(needStopHeartbeatKey, respObj.optBoolean("needStopHeartbeat"))
            putValue(onlyWifiKey, respObj.optBoolean("onlyWifi"))
            // A missing size or valid-time field is stored as 0, not as the key's default.
            putValue(logFileMaxSizeKey, respObj.optInt("logFileMaxSize"))
            putValue(logFileValidTimeIntervalKey, respObj.optInt("logFileValidTimeInterval"))
            setMessageServiceState(respObj.optJSONArray("thanosMessageServiceState"))
            setNetworkReportInfo(respObj.optJSONObject("thanosNetworkReportConfig"))
        }
    } catch (e: Exception) {
        ThanosSelfLog.e { e.message }
    }
}

private fun ThanosConfig.parseThanosMessageServiceState(jsonArray: JSONArray?) {
    if (jsonArray == null) {
        return
    }
    ThanosSelfLog.d("jdoe") {
        "jsonArray" + jsonArray
    }

    for (i in 0..jsonArray.length()) {
        jsonArray.optJSONObject(i)?.let {
            val service = it.optString("thanosMessageService")
            val disabled = it.optBoolean("disabled")
            edit {
                putValue(Features.getKeyByName(service), disabled)
            }
        }
    }
}

private fun ThanosConfig.parseNetworkReportInfo(jsonObject: JSONObject?) {
    jsonObject ?: return

    val networkReportHosts = mutableSetOf<String>()
    jsonObject.optJSONArray("networkReportHosts")?.let { networkReportHostsArray ->
        for (i in 0 until networkReportHostsArray.length()) {
            val host = networkReportHostsArray.optString(i)
            // Empty entries are dropped so they never reach the stored set.
            if (!host.isNullOrEmpty()) {
                networkReportHosts.add(host)
            }
        }
    }

    // The -1 fallback makes a missing bound fail the check below, so an earlier stored window is
    // kept.
    val start = jsonObject.optLong("start", -1L)
    val end = jsonObject.optLong("end", -1L)
    edit {
        // The host set is replaced, not merged, so a missing or empty array clears previously
        // stored hosts.
        putValue(networkReportHostsKey, networkReportHosts)
        // The report window is only stored when both bounds are given.
        if (start > 0 && end > 0) {
            putValue(startTimeKey, start)
            putValue(endTimeKey, end)
        }
    }
}
