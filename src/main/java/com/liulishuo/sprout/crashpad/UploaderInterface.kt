/*
 * Upload transport contract: upload returns an HTTP status, and FileUploader treats only 200 as
 * success.
 */
package com.liulishuo.sprout.crashpad

import java.io.File
import java.io.IOException
import java.util.HashMap

interface UploaderInterface {

    @Throws(IOException::class)
    fun upload(url: String?, params: HashMap<String, String>, files: HashMap<String, File>): Int

    fun getUploadUrl(): String?
}
