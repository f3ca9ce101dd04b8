/*
 * Writes and reads a JSON verify file listing every non-directory entry of a zip archive with its
 * uncompressed size. `generateVerifyFile` builds it from the archive's headers, `readVerifyTable`
 * parses it back into `DownloadFile` items, and `buildVerifyFilePath` gives its location. Both
 * sides share one format: an object whose `assets` array holds `{name, size}` entries, encoded as
 * UTF-8.
 */
package com.liulishuo.sprout.utils

import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.FileHeader
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "UnZipVerifier"

/**
 * The file name comes from `Md5FileNameGenerator.md5` applied to the url followed by " verify", so
 * each url maps to one fixed file in `outputDir`.
 */
fun buildVerifyFilePath(url: String, outputDir: String): String {
    return File(outputDir, Md5FileNameGenerator.md5("$url verify")).absolutePath
}

/**
 * Never actually returns null: a missing file gives an empty list, and a parse error keeps only
 * the entries added before it failed.
 */
fun readVerifyTable(verifyFilePath: String): List<DownloadFile>? {
    val downloadFileList = mutableListOf<DownloadFile>()
    try {
        SproutLog.d(TAG, "getVerifyTable from $verifyFilePath")
        val verifyFile = File(verifyFilePath)
        if (verifyFile.exists()) {
            SproutLog.d(TAG, "getVerifyTable $verifyFilePath exist")
            val verifyJson = verifyFile.inputStream().use { InputStreamReader(it, Charsets.UTF_8).readText() }
            // Throws if the `assets` key is absent; the catch below turns that into an empty
            // result.
            val assets = JSONObject(verifyJson).getJSONArray("assets")
            for (i in 0 until assets.length()) {
                val item = assets.getJSONObject(i)
                downloadFileList.add(
                    DownloadFile(
                        item.getString("name"),
                        item.getLong("size")
                    )
                )
            }
        } else {
            SproutLog.d(TAG, "getVerifyTable $verifyFilePath not exist")
        }
        SproutLog.d(TAG, "getVerifyTable downloadFileList = $downloadFileList")
    } catch (e: Exception) {
        SproutLog.e(TAG, "getVerifyTable fail", e)
    }
    return downloadFileList
}

fun generateVerifyFile(path: String, zipFile: ZipFile): Boolean {
    SproutLog.d(TAG, "generateVerifyFile $zipFile to $path")
    return try {
        val content = JSONObject()
        val assets = JSONArray()
        // The header list is untyped, so each element is cast to `FileHeader`.
        zipFile.fileHeaders.forEach { h ->
            val zipFileHeader = h as FileHeader
            // Directories are skipped, so only real files get a size entry to check.
            if (!zipFileHeader.isDirectory) {
                assets.put(JSONObject().apply {
                    put("name", zipFileHeader.fileName)
                    put("size", zipFileHeader.uncompressedSize)
                })
            }
        }
        content.putOpt("assets", assets)
        // UTF-8 here matches the reader above; `use` closes the stream even when the write throws.
        OutputStreamWriter(FileOutputStream(path), Charsets.UTF_8).use { w -> w.write(content.toString()) }
        SproutLog.d(TAG, "generateVerifyFile content = $content")
        true
    } catch (e: Exception) {
        SproutLog.e(TAG, "generateVerifyFile error", e)
        // Any failure while building or writing the file is reported as false.
        false
    }
}
