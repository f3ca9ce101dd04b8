/*
 * Wraps one JSON download entry; missing name, md5 or downloadUrl read as empty strings, and both
 * paths must be set before use.
 */
package com.liulishuo.flutter_dynamic_library

import org.json.JSONObject

class DownloadItem(
    json: String
) : JSONObject(json) {

    val name: String = this.optString("name")

    val md5: String = this.optString("md5")

    val downloadUrl: String = this.optString("downloadUrl")
    
    lateinit var targetDesPath: String

    lateinit var targetTempPath: String
}
