// Stand-in for the Qiniu 6.x SDK's CallRet and UploadCallRet: no registry serves the 6.x Qiniu API.
package com.qiniu.rs

/**
 * The outcome of an upload request: the HTTP status (-1 when no response came), the response body,
 * and the exception of a failed upload.
 */
open class CallRet(
    val statusCode: Int,
    val response: String,
    val exception: Exception? = null
) {
    override fun toString(): String =
        "CallRet(statusCode=$statusCode, response=$response, exception=$exception)"
}

/** A successful upload: [key] is the object key the server stored the file under. */
class UploadCallRet(statusCode: Int, response: String, val key: String) :
    CallRet(statusCode, response) {
    override fun toString(): String =
        "UploadCallRet(statusCode=$statusCode, key=$key, response=$response)"
}
