/*
 * Owns the SDK's OkHttp client, which signs every request with Basic auth built from appId and
 * appSecret, and keeps a list of upload listeners. The constructor adds the signing interceptor to
 * the supplied builder before building, so the caller's builder is changed as well. register fills
 * the list, and notifyUploadListeners runs each listener with this instance, subject to the Wi-Fi
 * setting.
 */
package com.liulishuo.thanossdk.network

import android.util.Base64
import com.liulishuo.thanossdk.ThanosConfig
import com.liulishuo.thanossdk.getValue
import com.liulishuo.thanossdk.onlyWifiKey
import com.liulishuo.thanossdk.interfaces.IUploadListener
import com.liulishuo.thanossdk.utils.ThanosNetworkUtils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

//OkHttp网络请求的拦截器
//请求配置
//请求头Header
//构建网络请求头
/**
1.类属性的初始化,tag、okhttp、uploadListeners 数组属性定义并初始化
2.注册register,添加上传监听
3.add addUploadListener,添加上传监听
4.request requestConfig,请求配置,构建一个request,发出一个请求
5.notify notifyUploadListeners,循环遍历通知上传监听
6.buildAuthHeader,构建请求头
 **/
internal class ThanosNetwork(
  val appId: String,
  val config: ThanosConfig,
  val appSecret: String,
  val okHttpBuilder: OkHttpClient.Builder
) {
  val tag = "ThanosNetwork"

  val okHttpClient : OkHttpClient
  private val uploadListeners = ArrayList<IUploadListener>()

  init {
    this.okHttpBuilder.addInterceptor(object : Interceptor {
      override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any Authorization header already on the request.
        val original = chain.request()
        val request = original.newBuilder()
          .method(original.method(), original.body())
          .header("Authorization", buildAuthHeader())
          .build()
        return chain.proceed(request)
      }
    })
    this.okHttpClient = this.okHttpBuilder.build()

  }

  /**
   * Calling register again adds new instances of both listeners, so each would run twice per
   * notify.
   */
  fun register() {
    // register a file report listener
    addUploadListener(UploadThanosFile())

    // register a crash file upload listener
    addUploadListener(UploadThanosCrashFile())
  }

  //集合中添加uploadListener监听者
  fun addUploadListener(iUploadListener: IUploadListener) {
    this.uploadListeners.add(iUploadListener)
  }

  fun requestConfig(userId: String?, callback: Callback) {
    // When buildConfigRequest returns null, no call is made and the callback is never invoked.
    val request: Request = config.buildConfigRequest(userId) ?: return
    ThanosSelfLog.d(tag) { "request config, userId = $userId" }
    this.okHttpClient.newCall(request).enqueue(callback)
  }

  fun notifyUploadListeners() {
    // if set only wifi, but the device is not connect wifi, callback nothing
    val isOnlyWifi = config.getValue(onlyWifiKey)
    val isWifi = ThanosNetworkUtils.isInWifi()
    ThanosSelfLog.d(tag) { "isOnlyWifi = $isOnlyWifi, isInWifi = $isWifi " }

    // Listeners run when only-Wi-Fi is off, or when it is on and the device is on Wi-Fi.
    if (!isOnlyWifi || isWifi) {
      for (listener: IUploadListener in this.uploadListeners) {
        listener.onUploaded(this)
      }
    }
  }

  //构建网络请求头
  private fun buildAuthHeader(): String {
    val authorization: String = "$appId:$appSecret"
    // NO_WRAP keeps the value on one line; appId "a" and appSecret "b" give "Basic YTpi".
    return "Basic " + Base64.encodeToString(authorization.toByteArray(), Base64.NO_WRAP)
  }
}
