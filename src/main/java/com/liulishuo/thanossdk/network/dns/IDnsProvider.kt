package com.liulishuo.thanossdk.network.dns

/**
 * 参考 [com.liulishuo.thanossdk.network.dns.provider]
 */
interface IDnsProvider {
    /**
     * 真正发起 http 请求的 domain
     */
    fun getApiUrl(): String

    /**
     * 发起 dns 请求，返回对应的信息
     */
    fun query(domain: String): DnsQueryResult
}
