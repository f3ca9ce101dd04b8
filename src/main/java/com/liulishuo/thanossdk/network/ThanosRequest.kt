/*
 * Extension functions on ThanosConfig that build the SDK's OkHttp requests against the configured
 * host. One is a GET for remote config with device and app query parameters; the others are
 * multipart POSTs that upload a local file to the normal or the crash upload path. When building
 * fails, each logs the message and returns null instead of throwing.
 */
package com.liulishuo.thanossdk.network

import com.liulishuo.thanossdk.ContextUtils
import com.liulishuo.thanossdk.ThanosConfig
import com.liulishuo.thanossdk.getValue
import com.liulishuo.thanossdk.hostKey
import com.liulishuo.thanossdk.utils.AppCommonUtils
import com.liulishuo.thanossdk.utils.MD5Utils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import thanos.OSType
import java.io.File

// 先创建 Request.Builder，并进行构建成 Request 对象
/**
 * 构建配置信息获取 Request
 */
fun ThanosConfig.buildConfigRequest(userId: String?): Request? {
  return try {
    // HttpUrl.parse returns null for an unparseable host value, and that null flows through the
    // safe calls to a null result.
    val httpUrl = HttpUrl.parse("${this.getValue(hostKey)}/config/v2")?.newBuilder()
      ?.addQueryParameter("user_id", userId)
      ?.addQueryParameter("os_type", OSType.ANDROID.toString())
      ?.addQueryParameter("thanos_sdk_version", "4.0.11")
      ?.addQueryParameter("app_version", ContextUtils.applicationContext?.run {
        AppCommonUtils.getAppVersion(this)
      })
      ?.addQueryParameter("os_version", AppCommonUtils.getOsVersion())
      ?.addQueryParameter("device_model", AppCommonUtils.getDeviceName())
      ?.build()
    var request: Request? = null
    httpUrl?.apply {
      request = Request.Builder().url(this).get().build()
    }
    request
  } catch (e: IllegalArgumentException) {
    ThanosSelfLog.e("ThanosConfig") { e.message }
    null
  }
}

/**
 * 构建上报 Request
 */
fun ThanosConfig.buildUploadRequest(localFile: File): Request? {
  return try {
    val requestBody = MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart("thanos_bytes", MD5Utils.md5(localFile.absolutePath),
        RequestBody.create(MediaType.parse("application/octet-stream"), localFile))
      .build()
    Request.Builder()
      .url("${this.getValue(hostKey)}/upload")
      .post(requestBody)
      .build()
  } catch (e: Exception) {
    ThanosSelfLog.e("ThanosConfig") { e.message }
    null
  }
}

/**
 * 构建上报 Crash Request
 */
fun ThanosConfig.buildCrashUploadRequest(localFile: File): Request? {
  return try {
    val requestBody = MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart("thanos_bytes", MD5Utils.md5(localFile.absolutePath),
        RequestBody.create(MediaType.parse("application/octet-stream"), localFile))
      .build()
    Request.Builder()
      .url("${this.getValue(hostKey)}/upload/crash")
      .post(requestBody)
      .build()
  } catch (e: Exception) {
    ThanosSelfLog.e("ThanosConfig") { e.message }
    null
  }
}
