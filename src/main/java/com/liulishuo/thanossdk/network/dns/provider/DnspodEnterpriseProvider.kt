/*
 * Resolves a domain through an HTTP service whose request and reply are DES-encrypted with a key
 * built from the given string. When no service address is set, query returns early without making
 * a request. Otherwise it hex-encodes the encrypted domain into the URL, decrypts the hex reply
 * and splits it into an IP list and one more field. The key is built once in the constructor and
 * shared by encryptDomain and decryptResponse, each of which creates its own Cipher per call.
 * Every failure inside query ends in isSuccess false with errorMsg instead of an exception.
 */
package com.liulishuo.thanossdk.network.dns.provider

import com.liulishuo.thanossdk.network.dns.DnsQueryResult
import com.liulishuo.thanossdk.network.dns.IDnsProvider
import com.liulishuo.thanossdk.utils.Hex
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Dnspod 企业版 dns 解析。
 */
class DnspodEnterpriseProvider(okHttpBuilder: OkHttpClient.Builder,
                               private val id: String,
                               key: String,
                               private val apiUrl: String = "") : IDnsProvider {
    private val httpClient = okHttpBuilder.build()
    private val secretKey: SecretKeySpec = try {
        SecretKeySpec(key.toByteArray(Charset.forName("utf-8")), "DES")
    } catch (e: UnsupportedEncodingException) {
        throw RuntimeException(e)
    }

    override fun getApiUrl(): String {
        return apiUrl
    }

    override fun query(domain: String): DnsQueryResult {
        val result = DnsQueryResult()
        // No fixed service address: without one given, nothing is queried.
        if (apiUrl.isEmpty()) {
            result.errorMsg = "Dnspod query skipped: no service address"
            return result
        }
        val request = Request.Builder()
            .url("http://$apiUrl/d?ttl=1&dn=${encryptDomain(domain)}&id=$id")
            .build()
        val call = httpClient.newCall(request)
        try {
            val response = call.execute()
            if (!response.isSuccessful) {
                response.close()
                throw RuntimeException("Dnspod response is not Successful")
            }
            val str = response.body()?.string()
            if (str.isNullOrEmpty()) {
                throw RuntimeException("Dnspod response body is empty")
            }
            val decryptRsp = decryptResponse(str)
            val decryptStr = decryptRsp.split(",".toRegex()).dropLastWhile {
                it.isEmpty() }.toTypedArray()
            if (decryptStr.count() != 2) {
                throw RuntimeException("Dnspod response body format is illegal")
            }
            // IPs are separated by semicolons, so the example above yields two addresses.
            val ips = decryptStr[0].split(";".toRegex()).dropLastWhile {
                it.isEmpty() }.toTypedArray()
            if (ips.isEmpty()) {
                throw RuntimeException("Dnspod response ips is empty")
            }
            result.isSuccess = true
            result.ips = ips.toList()
        } catch (e: Exception) {
            result.isSuccess = false
            result.errorMsg = "Dnspod query error, message = ${e.message}"
            ThanosSelfLog.e(ThanosSelfLog.TAG_DNS) { "Dnspod query error, message = ${e.message}" }
        }
        return result
    }

    private fun encryptDomain(domain: String): String {
        val cipher: Cipher
        try {
            cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val bytes = cipher.doFinal(domain.toByteArray(Charset.forName("utf-8")))
            // The ciphertext is hex-encoded so it can travel in the query string.
            return Hex.encodeHexString(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    private fun decryptResponse(str: String): String {
        val cipher: Cipher
        try {
            cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            // If decoding or decryption fails, the error is only printed. The caller then finds no
            // two fields and reports an illegal format.
            val decrypted = cipher.doFinal(Hex.decodeHex(str.toCharArray()))
            // Kotlin's String(ByteArray) decodes as UTF-8, matching the encoding used when the
            // domain was encrypted.
            return String(decrypted)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
