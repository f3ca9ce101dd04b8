package com.liulishuo.cdn_ha

import com.google.gson.Gson
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A provider for [app]: the CDN host lists come from [App.apiUrl] and the canary share from
 * [App.configUrl], each loaded in the background and kept for a while by a [ConfigLoader].
 */
fun CDNRouteProvider.Companion.create(app: App, deviceId: String): CDNRouteProvider {
  val client = OkHttpClient()
  // Reloaded after 5 minutes and used for up to 30, so a slow reload leaves no gap.
  val routes = ConfigLoader<RawDataRoot?>(VALID_MS, FETCH_AFTER_MS) { done ->
    client.fetch(app.apiUrl, RawDataRoot::class.java, done)
  }
  val canary = ConfigLoader<CanaryReleaseConfig?>(VALID_MS, FETCH_AFTER_MS) { done ->
    client.fetch(app.configUrl, CanaryReleaseConfig::class.java, done)
  }
  return CDNRouteProvider(deviceId, routes::getValue, canary::getValue)
}

/**
 * Sends a request for a known CDN host to the hosts of its group in turn, best first, until one
 * answers without a network error or a 5xx. Each result is recorded, so the next request starts with
 * a host that worked. When every route fails, the last route's 5xx response is returned, or
 * [CDNRouteAllFailed] is thrown when that route failed with an exception. Other requests pass
 * unchanged.
 */
fun cdnRouteInterceptor(provider: CDNRouteProvider): Interceptor = Interceptor { chain ->
  val request = chain.request()
  val routes = provider.routesFor(request.url().host())
  if (routes.isEmpty()) return@Interceptor chain.proceed(request)

  val requestId = UUID.randomUUID().toString()
  val failures = mutableListOf<Pair<String, Exception>>()
  for ((index, route) in routes.withIndex()) {
    val host = route.host.host
    val routed = request.newBuilder().url(request.url().newBuilder().host(host).build()).build()
    try {
      val response = chain.proceed(routed)
      if (response.code() < 500) {
        route.monitor.onSuccess(host)
        return@Interceptor response
      }
      route.monitor.onFailure(host)
      if (index == routes.lastIndex) return@Interceptor response
      response.close()
      failures += host to IOException("HTTP ${response.code()} from $host")
    } catch (e: IOException) {
      route.monitor.onFailure(host)
      failures += host to e
    }
  }
  throw CDNRouteAllFailed(request.url().toString(), requestId, failures)
}

private const val VALID_MS = 30 * 60 * 1_000L
private const val FETCH_AFTER_MS = 5 * 60 * 1_000L

private fun <T> OkHttpClient.fetch(url: String, type: Class<T>, done: (T?) -> Unit) {
  newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
    override fun onFailure(call: Call, e: IOException) = done(null)

    override fun onResponse(call: Call, response: Response) {
      val value = response.use {
        runCatching { if (it.isSuccessful) Gson().fromJson(it.body()?.charStream(), type) else null }.getOrNull()
      }
      done(value)
    }
  })
}
