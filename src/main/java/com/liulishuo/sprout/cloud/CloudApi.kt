/*
 * Contract for a remote file store keyed by path: upload sends UploadData and yields an UploadBack
 * with a version, and fetch yields content plus version.
 */
package com.liulishuo.sprout.cloud

import android.util.Base64

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.jsonparse.GsonCommonUtils

import io.reactivex.Single

import java.net.URLDecoder

interface CloudApi {

    data class UploadData(
            val path: String,
            val content: String,
            val force : Boolean,
            val fromVersion : Long) : SPKeepable

    data class UploadBack(val version: Long = 0) : SPKeepable
    data class Data (val content: String, val version: Long = 0) : SPKeepable {
        /**
         * Reverses the stored encoding: Base64 to UTF-8 text, URL-decode, then Gson parses the
         * JSON into T; a null parse result throws at the !!.
         */
        inline fun <reified T : Any> toData() : T {
            val bytes = Base64.decode(content, Base64.DEFAULT)
            val s = String(bytes, Charsets.UTF_8)
            val decode = URLDecoder.decode(s, "UTF-8")
            return GsonCommonUtils.fromJson<T>(decode, T::class.java)!!
        }
    }

    fun upload(data: UploadData):Single<UploadBack>

    fun fetch(path : String):Single<Data>
}
