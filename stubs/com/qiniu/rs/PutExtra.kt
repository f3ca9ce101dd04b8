// Stand-in for the Qiniu 6.x SDK's PutExtra: no registry serves the 6.x Qiniu API.
package com.qiniu.rs

/**
 * Extra upload options: [checkCrc] = 1 sends the file's CRC-32 so the server can check it, and
 * [params] are sent as additional form fields (custom variables are named "x:...").
 */
class PutExtra {
    var checkCrc: Int = 0
    val params: MutableMap<String, String> = HashMap()
}
