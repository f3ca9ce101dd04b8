/*
 * Resolves a domain over HTTP. It asks the configured service address for a JSON document and
 * copies that document's "ips" array into a DnsQueryResult. query catches every failure, from a
 * non-2xx status to malformed JSON. It reports the failure through isSuccess false and errorMsg
 * rather than throwing, so callers only need to check the result.
 */
package com.liulishuo.thanossdk.network.dns.provider

import com.liulishuo.thanossdk.network.dns.DnsQueryResult
import com.liulishuo.thanossdk.network.dns.IDnsProvider
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 阿里云的 http dns 解析。
 * 您的 server 返回数据格式应该是 json，且具有如下结构
 *  {"ips": ["0.0.0.0"], …}
 */
class AliYunDnsProvider(okHttpBuilder: OkHttpClient.Builder,
                        private val id: String,
                        private val apiUrl: String = "") : IDnsProvider {
    /**
     * The client is built once per provider, so all queries share its configuration.
     */
    private val httpClient = okHttpBuilder.build()

    override fun getApiUrl(): String {
        return apiUrl
    }

    override fun query(domain: String): DnsQueryResult {
        val re = DnsQueryResult()
        // No fixed service address: without one given, nothing is queried.
        if (apiUrl.isEmpty()) {
            re.errorMsg = "AliYun query skipped: no service address"
            return re
        }
        val request = Request.Builder()
            .url("http://$apiUrl/$id/d?host=$domain")
            .build()
        val call = httpClient.newCall(request)
        try {
            val response = call.execute()
            if (!response.isSuccessful) {
                response.close()
                throw RuntimeException("AliYun response is not Successful")
            }
            val str = response.body()?.string()
            if (str.isNullOrEmpty()) {
                throw RuntimeException("AliYun response body is empty")
            }
            val ips = JSONObject(str).getJSONArray("ips")
            // An empty array counts as a failure, so a successful result always carries at least
            // one IP.
            if (ips.length() <= 0) {
                throw RuntimeException("AliYun ips is empty")
            }
            re.isSuccess = true
            re.ips = (0 until ips.length()).map {
                ips.getString(it)
            }
        } catch (e: Exception) {
            re.isSuccess = false
            re.errorMsg = "AliYun query error, exception = ${e.message}"
            ThanosSelfLog.e(ThanosSelfLog.TAG_DNS) { "AliYun query error, exception = ${e.message}" }
        }
        return re
    }
}
