/*
 * Builds Retrofit services for the static host from one shared LingoNet client. The client is
 * configured once with a User-Agent header, the RxJava2 async call adapter, the Gson converter,
 * the DNS from Api, certificate pinning, domain fallback and HTTP/1.1 only. For each service,
 * createService adds a 30-second connect timeout and a base-URL overrider on top.
 */
package com.liulishuo.sprout.api

import com.liulishuo.lingonet.LingoNet
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.network.applyDomainFallback
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.UserAgentUtil
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Protocol
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object StaticApi {

    fun <T> createService(
        serviceClass: Class<T>,
        baseUrl: String = Config.staticHost
    ): T {
        // baseUrl defaults to Config.staticHost, the same host the shared client starts with, and
        // is passed to each service through Api.UrlRetrofitOverrider.
        return lingoNet.create(serviceClass, apiOkHttpOverrider, Api.UrlRetrofitOverrider(baseUrl))
    }

    /**
     * This is built once, when StaticApi is first used, so SproutApplication.instance must be
     * ready by then to build the User-Agent.
     */
    private var lingoNet: LingoNet = LingoNet.Builder()
        .baseUrl(Config.staticHost)
        .headers(Headers.of("User-Agent", UserAgentUtil.getUserAgent(SproutApplication.instance)))
        .retrofitOverrider(object : LingoNet.RetrofitOverrider {
            override fun override(retrofitBuilder: Retrofit.Builder): Retrofit.Builder {
                retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                retrofitBuilder.addConverterFactory(GsonConverterFactory.create())
                return retrofitBuilder
            }
        })
        .dns(Api.dns)
        .okHttpOverrider(object : LingoNet.OkHttpOverrider {
            override fun override(okHttpBuilder: OkHttpClient.Builder): OkHttpClient.Builder {
                okHttpBuilder.applyCertPinner()
                // With only HTTP/1.1 in the protocol list, HTTP/2 is never negotiated.
                okHttpBuilder.protocols(listOf(Protocol.HTTP_1_1))
                okHttpBuilder.applyDomainFallback()
                return okHttpBuilder
            }
        })
        .build()

    private val apiOkHttpOverrider = object : LingoNet.OkHttpOverrider {
        override fun override(okHttpBuilder: OkHttpClient.Builder): OkHttpClient.Builder {
            okHttpBuilder.connectTimeout(30, TimeUnit.SECONDS)
            return okHttpBuilder
        }
    }
}
