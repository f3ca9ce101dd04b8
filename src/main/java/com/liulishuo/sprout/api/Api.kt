/*
 * Holds the process-wide network setup. init builds three LingoNet instances: a general one, one
 * for TTS, and one whose client adds a bearer-token interceptor for Russell services. The create
 * methods turn Retrofit service interfaces into implementations through these instances, each with
 * an OkHttp overrider that adds interceptors. init must run, and setAuthHandler must be called,
 * before any create call or request, because context, cdnRoute, the LingoNet fields and
 * authHandler are lateinit and throw when read unset. Requests pass through interceptors that
 * attach device IDs, the app ID and the token, log failures, route through the CDN provider and
 * log the user out on a 401.
 */
package com.liulishuo.sprout.api

import android.annotation.SuppressLint
import android.content.Context
import com.liulishuo.cdn_ha.App
import com.liulishuo.cdn_ha.CDNRouteProvider
import com.liulishuo.cdn_ha.cdnRouteInterceptor
import com.liulishuo.cdn_ha.create
import com.liulishuo.cert_pinner.NeedsCertificatePatch
import com.liulishuo.cert_pinner.createExtraTrustManager
import com.liulishuo.cert_pinner.installExtraTrustManager
import com.liulishuo.lingodns.LingoDns
import com.liulishuo.lingonet.LingoNet
import com.liulishuo.lingonet.okhttp.GzipRequestOkHttpOverrider
import com.liulishuo.lingonet.okhttp.SequenceOkHttpOverrider
import com.liulishuo.sprout.api.convert.NetJsonConvertFactory
import com.liulishuo.sprout.network.applyDomainFallback
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.UserAgentUtil
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

@SuppressLint("StaticFieldLeak")
object Api {

  /**
   * Always the application context (see init), so this singleton does not hold an activity. The
   * interceptors read it for device IDs and the user agent.
   */
  private lateinit var context: Context

  private lateinit var lingoNet: LingoNet
  private lateinit var lingoNetForRussell: LingoNet
  /**
   * Supplies the token and the logout action. Interceptors read it at request time, so a later
   * setAuthHandler call also affects clients already built.
   */
  private lateinit var authHandler: AuthHandler

  private const val legacyVersionCode = "257"

  private lateinit var cdnRoute: CDNRouteProvider

  private lateinit var lingoTTSNet: LingoNet
  /**
   * Delegates to the system resolver and is shared by all three LingoNet builders.
   */
  val dns = object : okhttp3.Dns {
    override fun lookup(hostname: String): MutableList<InetAddress> {
      return okhttp3.Dns.SYSTEM.lookup(hostname)
    }
  }

  private const val accessKeySeed = "YOUR_ACCESS_KEY_SEED"
  private const val projectId = "YOUR_PROJECT_ID"
  /**
   * Default overrider for most create methods. OkHttp application interceptors run in the order
   * added, so a request passes the exception logger, then the header and 401 interceptor, then the
   * CDN route interceptor. An exception from any later interceptor is logged by the first one and
   * rethrown.
   */
  private val normalApiOkHttpOverrider = object : LingoNet.OkHttpOverrider {
    override fun override(okHttpBuilder: OkHttpClient.Builder): OkHttpClient.Builder {
      okHttpBuilder.applyCertPinner()
      okHttpBuilder.addInterceptor(Interceptor { //异常hook
        try {
          it.proceed(it.request())
        } catch (e: Exception) {
          SproutLog.e(
              "network_info_error",
              "url ${it?.request()?.url()} message ${e.message ?: ""}}",
              e
          )
          throw e
        }
      })
      okHttpBuilder.connectTimeout(30, TimeUnit.SECONDS)
      // Adds headers through addHeaders. A 401 logs the user out, but the response is still
      // returned to the caller. A socket timeout is logged with its URL and rethrown.
      okHttpBuilder.addInterceptor { chain ->
        chain.request().newBuilder().apply {
          addHeaders(this)
        }.build().let {
          try {
            val response = chain.proceed(it)
            if (HttpURLConnection.HTTP_UNAUTHORIZED == response.code()) {
              SproutLog.d("network_info_error", "401,token失效了")
              authHandler.logout()
            }
            response
          } catch (t: SocketTimeoutException) {
            SproutLog.e("SproutHeadInterceptor", "url:${it.url()}", t)
            throw t
          }
        }

      }
      okHttpBuilder.addInterceptor(cdnRouteInterceptor(cdnRoute))
      return okHttpBuilder
    }

  }


  fun getRussellOkHttpClient(): OkHttpClient = lingoNetForRussell.okHttpClient

  /**
   * Adds deviceId, sDeviceId and appId to the query string. When a token exists it also adds an
   * Authorization bearer header and a token header; with no token, neither header is sent.
   * addHeader appends a second Authorization if one is already present, while header replaces.
   * Example: /x with token abc leaves as /x?deviceId=A&sDeviceId=B&appId=C with Authorization:
   * Bearer abc and token: abc.
   */
  private fun addCommonParams(chain: Interceptor.Chain): Response {
    val originUrl = chain.request().url()
    val builder = originUrl.newBuilder()
    builder.addQueryParameter("deviceId", DeviceUtil.getDeviceId(context))
    builder.addQueryParameter("sDeviceId", DeviceUtil.getFallbackDeviceId(context))
    builder.addQueryParameter("appId", Config.appId)
    val requestBuilder = chain.request()
        .newBuilder()
    // check auth token
    val token = authHandler.getToken()
    if (token != null) {
      requestBuilder.addHeader("Authorization", "Bearer $token")
      requestBuilder.header("token", token)
    }

    // Only the open flavor sends x-course-content-env: dev; any other flavor, including an empty
    // one, leaves it off.
    if (Config.buildFlavor.isNotEmpty() && Config.buildFlavor == "open") {
      requestBuilder.header("x-course-content-env", "dev")
    }

    return chain.proceed(requestBuilder.url(builder.build()).build())
  }

  /**
   * Header-only counterpart of addCommonParams. It sets the device IDs as headers and a fixed
   * appId of sprout rather than Config.appId, and adds no Authorization header.
   */
  private fun addHeaders(builder: Request.Builder) {
    // check auth token
    authHandler.getToken()?.let {
      builder.header("token", it)
    }
    if (Config.buildFlavor.isNotEmpty() && Config.buildFlavor == "open") {
      builder.header("x-course-content-env", "dev")
    }

    builder.header("sDeviceId", DeviceUtil.getFallbackDeviceId(context))
        .header("deviceId", DeviceUtil.getDeviceId(context))
        .header("appId", "sprout")
  }

  /**
   * Builds a new client on every call from lingoNet's client, so these interceptors run after the
   * ones that client already has. The CDN route interceptor sees the request before
   * addCommonParams adds its parameters.
   */
  fun getOkHttpClient(): OkHttpClient {
    val builder = lingoNet.okHttpClient.newBuilder()
    builder.applyCertPinner()

    builder.addInterceptor(cdnRouteInterceptor(cdnRoute))

    return builder.addInterceptor {
      addCommonParams(it)

    }.build()
  }

  /**
   * Created on the first lingoDns call, not during init.
   */
  private val lingoDnsResolver by lazy { LingoDns() }

  /**
   * The resolver behind the DNS diagnosis of the setup screens; one for the whole process, so its
   * cache is shared.
   */
  fun lingoDns(): LingoDns = lingoDnsResolver

  /**
   * Does nothing unless NeedsCertificatePatch reports exactly true; null counts as not needed.
   */
  private fun initCertPinner(context: Context) {
    if (NeedsCertificatePatch.get() != true) {
      return
    }
    // Replaces the process-wide default SSLContext, which affects every user of
    // SSLContext.getDefault, not only these clients. A failure is logged and swallowed, and
    // installExtraTrustManager below still runs because it sits outside the try.
    try {
      val manager = createExtraTrustManager(context, DeviceUtil.getDeviceId(context))
      val sslContext = SSLContext.getInstance("TLS")
      sslContext.init(null, arrayOf<TrustManager>(manager), null)
      // here is set the static variable SSLContext
      SSLContext.setDefault(sslContext)
    }catch (t:Exception){
      SproutLog.e("APi initCertPinner", "initCertPinner error", t)
    }
      installExtraTrustManager(context, DeviceUtil.getDeviceId(context))

  }

  /**
   * Must run before any create call. initCertPinner runs before the LingoNet builders, so the
   * default SSLContext is already replaced when their clients are made.
   */
  fun init(context: Context) {
    this.context = context.applicationContext
    cdnRoute = CDNRouteProvider.create(App.LLSAPP,
        DeviceUtil.getFallbackDeviceId(context))

    initCertPinner(context)

    lingoNet = LingoNet.Builder()
        .baseUrl(Config.apiHost)
        .headers(Headers.of("User-Agent", UserAgentUtil.getUserAgent(context)))
        .retrofitOverrider(object : LingoNet.RetrofitOverrider {
          override fun override(retrofitBuilder: Retrofit.Builder): Retrofit.Builder {
            retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            retrofitBuilder.addConverterFactory(NetJsonConvertFactory())

            return retrofitBuilder
          }
        })
        .dns(dns)
        .okHttpOverrider(object : LingoNet.OkHttpOverrider {
          override fun override(okHttpBuilder: OkHttpClient.Builder): OkHttpClient.Builder {
            okHttpBuilder.applyCertPinner()
            // This base client speaks only HTTP/1.1.
            okHttpBuilder.protocols(listOf(Protocol.HTTP_1_1))

            okHttpBuilder.applyDomainFallback()
            return okHttpBuilder
          }
        })
        .build()

    // The TTS instance registers DecodeConverterFactory and has no OkHttp overrider of its own.
    // createTtsService supplies the interceptors for each service.
    lingoTTSNet = LingoNet.Builder()
        .baseUrl(Config.apiHost)
        .headers(Headers.of("User-Agent", UserAgentUtil.getUserAgent(context)))
        .retrofitOverrider(object : LingoNet.RetrofitOverrider{
          override fun override(retrofitBuilder: Retrofit.Builder): Retrofit.Builder {
            retrofitBuilder.addConverterFactory(DecodeConverterFactory.create())
            retrofitBuilder.addCallAdapterFactory(LiveDataCallAdapterFactory())
            retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())

            return retrofitBuilder
          }
        })
        .dns(dns)
        .build()


    // The Russell instance uses the RxJava 1 call adapter, not RxJava 2, plus the LiveData
    // adapter.
    lingoNetForRussell = LingoNet.Builder()
        .baseUrl(Config.apiHost)
        .headers(Headers.of("User-Agent", UserAgentUtil.getUserAgent(context)))
        .retrofitOverrider(object : LingoNet.RetrofitOverrider {
          override fun override(retrofitBuilder: Retrofit.Builder): Retrofit.Builder {
            retrofitBuilder.addCallAdapterFactory(RxJavaCallAdapterFactory.createAsync())
            retrofitBuilder.addCallAdapterFactory(LiveDataCallAdapterFactory())
            retrofitBuilder.addConverterFactory(NetJsonConvertFactory())

            return retrofitBuilder
          }
        })
        .dns(dns)
        .okHttpOverrider(object : LingoNet.OkHttpOverrider {
          override fun override(okHttpBuilder: OkHttpClient.Builder): OkHttpClient.Builder {

            okHttpBuilder.applyCertPinner()
            okHttpBuilder.connectTimeout(30, TimeUnit.SECONDS)
            okHttpBuilder.addInterceptor {
              it.request().let {
                it.newBuilder().apply {
                  // The token is read on each request. When there is none, the header is still
                  // sent, with nothing after Bearer.
                  addHeader("Authorization", "Bearer ${authHandler.getToken() ?: ""}")
                }
              }.build().let { request ->
                it.proceed(request)
              }
            }
            return okHttpBuilder
          }
        })
        .build()
  }

  /**
   * With useReq, the normal overrider and a gzip request overrider are wrapped in one
   * SequenceOkHttpOverrider. Otherwise only the normal overrider is used.
   */
  fun <T> createTtsService(serviceClass: Class<T>, useReq: Boolean = false): T {
    return lingoTTSNet.create(serviceClass,
            if (useReq)
              SequenceOkHttpOverrider(normalApiOkHttpOverrider, GzipRequestOkHttpOverrider())
            else normalApiOkHttpOverrider
    )
  }

  /**
   * Makes the same useReq choice as createTtsService, on the general lingoNet.
   */
  fun <T> createService(serviceClass: Class<T>, useReq: Boolean = false): T {
    return lingoNet.create(serviceClass,
        if (useReq)
          SequenceOkHttpOverrider(normalApiOkHttpOverrider, GzipRequestOkHttpOverrider())
        else normalApiOkHttpOverrider
    )
  }

  fun <T> createRussellService(serviceClass: Class<T>): T {
    // Russell services get both the Bearer interceptor from init and the normal overrider's
    // headers, logging, 401 logout and CDN routing.
    return lingoNetForRussell.create(serviceClass, normalApiOkHttpOverrider)
  }

  /**
   * Uses the same interceptors as createService, but UrlRetrofitOverrider swaps the base URL, by
   * default to Config.commercialHost.
   */
  fun <T> createServiceForUrl(serviceClass: Class<T>, baseUrl: String = Config.commercialHost): T {
    return lingoNet.create(serviceClass, normalApiOkHttpOverrider, UrlRetrofitOverrider(baseUrl))
  }

  fun <T> createNormalService(serviceClass: Class<T>, baseUrl: String = Config.schrodingerHost): T {
    return createServiceWithOptions(serviceClass, baseUrl, true)
  }

  /**
   * isFull is true, so addHeaders and the 401 logout run on top of the common parameters. Example:
   * with a token present, a bffHost request carries appId twice, Config.appId in the query and
   * sprout as a header.
   */
  fun <T> createFullApi(serviceClass: Class<T>, baseUrl: String = Config.bffHost): T {
    return createServiceWithOptions(serviceClass, baseUrl, true, true)
  }

  /**
   * Built exactly like createFullApi; only the default host differs.
   */
  fun <T> createStrictFullApi(serviceClass: Class<T>, baseUrl: String = Config.submarineHost): T {
    return createServiceWithOptions(serviceClass, baseUrl, true, true)
  }

  /**
   * addCommonParam is true here, so the token headers from addCommonParams are added whenever a
   * token exists. Only the default host, Config.tradeHost, sets this apart from
   * createNormalService.
   */
  fun <T> createNormalNoAuthApi(serviceClass: Class<T>, baseUrl: String = Config.tradeHost): T {
    return createServiceWithOptions(serviceClass, baseUrl, true)
  }

  /**
   * This method and the next two differ from createNormalNoAuthApi only in their default host.
   */
  fun <T> createNoAuthApiStashHost(serviceClass: Class<T>, baseUrl: String = Config.stashHost): T {
    return createServiceWithOptions(serviceClass, baseUrl, true)
  }

  fun <T> createNoAuthApiPlatformHost(serviceClass: Class<T>, baseUrl: String = Config.platformHost): T {
    return createServiceWithOptions(serviceClass, baseUrl, true)
  }

  fun <T> createNoAuthApiAccountHost(serviceClass: Class<T>, baseUrl: String = Config.accountHost): T {
    return createServiceWithOptions(serviceClass, baseUrl, true)
  }

  /**
   * Unlike createService, nothing here catches and logs exceptions, and the 401 logout is added
   * only when isFull is true.
   */
  fun <T> createServiceWithOptions(
      serviceClass: Class<T>,
      baseUrl: String = Config.apiHost,
      addCommonParam: Boolean = true,
      isFull: Boolean = false
  ): T {
    return lingoNet.create(serviceClass, object : LingoNet.OkHttpOverrider {
      override fun override(okHttpBuilder: OkHttpClient.Builder): OkHttpClient.Builder {
        // Common params, when asked for, are added first. The isFull header and 401 interceptor and
        // then the CDN route interceptor run after it.
        if (addCommonParam) {
          okHttpBuilder.addInterceptor { addCommonParams(it) }
        }
        if (isFull){
          okHttpBuilder.addInterceptor { chain ->
            chain.request().newBuilder().apply {
              addHeaders(this)
            }.build().let {
              try {
                val response = chain.proceed(it)
                if (HttpURLConnection.HTTP_UNAUTHORIZED == response.code()) {
                  SproutLog.d("network_info_error", "401,token失效了")
                  authHandler.logout()
                }
                response
              } catch (t: SocketTimeoutException) {
                SproutLog.e("SproutHeadInterceptor", "url:${it.url()}", t)
                throw t
              }
            }
          }
        }
        okHttpBuilder.connectTimeout(30, TimeUnit.SECONDS)
        okHttpBuilder.addInterceptor(cdnRouteInterceptor(cdnRoute))
        okHttpBuilder.applyCertPinner()
        return okHttpBuilder
      }

    }, UrlRetrofitOverrider(baseUrl))
  }

  /**
   * Must be called before the first request, since every interceptor and getToken read this field.
   */
  fun setAuthHandler(authHandler: AuthHandler) {
    this.authHandler = authHandler
  }

  fun getToken(): String? {
    return authHandler.getToken()
  }

  /**
   * Adds the user agent to each request and logs out when the server answers 401.
   */
  fun OkHttpClient.Builder.dmpValidToken(): OkHttpClient.Builder {
    return addInterceptor {
      var request = it.request()
      request = request.newBuilder()
        .addHeader("User-Agent", UserAgentUtil.getUserAgent(context))
        .build()
      // A 401 logs the user out, yet the same response is still returned to the caller.
      val response = it.proceed(request)
      if (HttpURLConnection.HTTP_UNAUTHORIZED == response.code()) {
        SproutLog.d("network_info_error", "401,token失效了")
        authHandler.logout()
      }
      response
    }
  }

  /**
   * Replaces the base URL that LingoNet.Builder set from Config.apiHost with the given URL, for a
   * single service.
   */
  class UrlRetrofitOverrider(private val url: String) : LingoNet.RetrofitOverrider {
    override fun override(retrofitBuilder: Retrofit.Builder): Retrofit.Builder {
      retrofitBuilder.baseUrl(url)
      return retrofitBuilder
    }
  }
}
