/*
 * Cloud-backed settings store whose payload is a Base64-encoded JSON object with string keys. On
 * writes, encode drops null values, stores whole Floats as Ints and Base64-encodes the JSON, and
 * requestUpload then posts that text with force set. On reads, requestUpdate fetches the path
 * through the endpoint picked by cloudType, and decode turns the payload back into a map whose
 * numbers are all Float. Each network call builds a fresh CloudApi from apiMap.
 */
package com.liulishuo.sprout.cloud

import android.content.Context

import com.google.gson.reflect.TypeToken
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.qiniuhelper.Base64
import com.liulishuo.sprout.utils.SproutLog

import io.reactivex.Single

import java.lang.reflect.Type

class CloudSetting(
        context: Context,
        path: String,
        userUUID: String,
        val cloudType: CloudSetting.CloudType
) : CloudSettingBase<String, String>(context, path, userUUID) {
    override fun toMap(data: String): kotlin.collections.Map<String, Any?>? {
        return decode(data)
    }

    /**
     * Reflection type that lets Gson parse the payload into a HashMap<String, Any>.
     */
    private val type: Type = object : TypeToken<HashMap<String, Any>>() {}.type
    override fun encode(data: kotlin.collections.Map<String, Any?>): String {
        @Suppress("UNCHECKED_CAST")
        return encode2(data.filterValues { it != null } as kotlin.collections.Map<String, Any>)
    }

    override fun uploadData(path: String, data: String, version: Long): Single<Long> {
        return requestUpload(path, data, version)
    }

    fun decode(data: String): Map<String, Any>? {
        val decode = Base64.decode(data)
        val result = GsonCommonUtils.fromJson<HashMap<String, Any>>(String(decode), type)
        result?.let {
            for (entity in it) {
                // Turns every numeric value into Float, so a stored 3 reads as 3.0f and a stored
                // 2.5 as 2.5f.
                if (entity.value is Double) {
                    entity.setValue((entity.value as Double).toFloat())
                } else if (entity.value is Int) {
                    entity.setValue((entity.value as Int).toFloat())
                } else if (entity.value is Long) {
                    entity.setValue((entity.value as Long).toFloat())
                }
            }
        }

        return result
    }

    fun encode2(data: kotlin.collections.Map<String, Any>): String {
        for (entry in data.entries) {
            val value = entry.value
            if (value is Float) {
                // Whole-number check: 3.0f goes to 3 and back to 3.0f, so it is stored as Int 3;
                // 2.5f goes to 2.0f, so it stays a Float.
                if (value.toInt().toFloat().compareTo(value) == 0) {
                    (data as MutableMap<String, Any>).put(entry.key, value.toInt())
                }
            }
        }
        val toJson = GsonCommonUtils.toJson(data)
        val bytes = toJson.toByteArray()
        return Base64.encode(bytes)
    }

    protected fun requestUpload(path: String, content: String, version: Long): Single<Long> {
        SproutLog.i("Cloud", "requestUpload  " + this.toString())

        SproutLog.i("Cloud", "requestUpload  params $path  $content  $version")

        // force is always true here, and the caller's version is sent as fromVersion; the Single
        // yields the version the server returns.
        return api(cloudType).upload(
                CloudApi.UploadData(path, content, true, version)
        ).map {
            SproutLog.i("Cloud", "requestUpload  success  ${it.version}")
            return@map it.version
        }
    }

    override fun requestUpdate(): Single<RemoteData<String>> {
        SproutLog.i("Cloud", "requestUpdate  " + this.toString())

        // Errors are logged and still passed downstream.
        return api(cloudType).fetch(path)
                .doOnSuccess { data ->
                    SproutLog.i("Cloud", "request cloud success " + data.content + " \n " + data.version)
                }
                .doOnError { t ->
                    SproutLog.e("Cloud", "request cloud error", t)
                }
                .map { RemoteData(it.content, it.version) }
    }

    companion object {
        /**
         * Each entry is a factory, so every api call builds a new client.
         */
        private val apiMap: Map<CloudType, () -> CloudApi> = mapOf(
                CloudType.Public to { CloudApiPublic() },
                CloudType.Share to { CloudApiShare() },
                CloudType.Private to { CloudApiPrivate() }
        )

        fun api(cloudType: CloudSetting.CloudType) : CloudApi {
            // The !! cannot fail, because every CloudType value has an entry in apiMap.
            return apiMap[cloudType]!!.invoke()
        }
    }

    enum class CloudType {
        Public, Private, Share
    }
}
