/*
 * Resolves a domain over HTTPS against a fixed service host and turns the JSON reply into a
 * DnsQueryResult. query runs the call synchronously on the calling thread. It checks the status,
 * the body and retCode in turn, then reads data.<domain>.ips. Each failing step throws, and the
 * single catch turns it into isSuccess false with errorMsg and a log entry.
 */
package com.liulishuo.thanossdk.network.dns.provider

import com.liulishuo.thanossdk.network.dns.DnsQueryResult
import com.liulishuo.thanossdk.network.dns.IDnsProvider
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 百山云 dns 解析
 */
class BaiShanYunDnsProvider(okHttpBuilder: OkHttpClient.Builder) : IDnsProvider {
    private val httpClient = okHttpBuilder.build()
    private val apiUrl = "crab.qingcdn.com"

    override fun getApiUrl(): String {
        return apiUrl
    }

    override fun query(domain: String): DnsQueryResult {
        val re = DnsQueryResult()
        val request = Request.Builder()
            .url("https://$apiUrl/d?dn=$domain")
            .build()
        val call = httpClient.newCall(request)
        try {
            val response = call.execute()
            if (!response.isSuccessful) {
                response.body()?.close()
                throw RuntimeException("BaiShanYun response is not Successful")
            }
            val str = response.body()?.string()
            if (str.isNullOrEmpty()) {
                throw RuntimeException("BaiShanYun response body is empty")
            }
            val obj = JSONObject(str)
            // retCode is read as a string, so only the exact text "0" passes. A missing retCode or
            // msg key throws a JSONException, which the catch also reports.
            val retCode = obj.getString("retCode")
            if (retCode != "0") {
                val msg = obj.getString("msg")
                throw RuntimeException("BaiShanYun message error retCode = $retCode msg = $msg")
            }
            val data = obj.getJSONObject("data")
            // The reply is keyed by the queried domain itself, e.g. querying a.com needs
            // data["a.com"]["ips"].
            val data_d = data.getJSONObject(domain)
            val ips = data_d.getJSONArray("ips")
            if (ips.length() <= 0) {
                throw RuntimeException("BaiShanYun data error ips is empty")
            }
            re.isSuccess = true
            re.ips = (0 until ips.length()).map {
                ips.getString(it)
            }
        } catch (e: Exception) {
            re.isSuccess = false
            re.errorMsg = "BaiShanYunDnsProvider query error, exception = ${e.message}"
            ThanosSelfLog.e(ThanosSelfLog.TAG_DNS) { "BaiShanYunDnsProvider query error, exception = ${e.message}" }
        }
        return re
    }
}
