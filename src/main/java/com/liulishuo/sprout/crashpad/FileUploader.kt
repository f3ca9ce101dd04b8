/*
 * Uploads a crashpad minidump and its optional attachment through the uploader held by
 * SproutCrashManager, then deletes the local files once the server accepts them. uploadMinidump
 * builds the multipart maps and calls the uploader synchronously on the caller's thread. On
 * success it calls deleteMinidump, which uses the FileHelper set by init to find the report's
 * metadata and attachment directory. MonitorCrashService calls init in onCreate.
 */
package com.liulishuo.sprout.crashpad

import android.content.Context
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.net.HttpURLConnection
import java.util.HashMap
import kotlin.io.readText

object FileUploader {

    private var fileHelper: FileHelper? = null

    fun init(context: Context) {
        fileHelper = FileHelper(context)
    }


    /**
     * Returns null when reading throws IOException, so callers must handle a missing value.
     */
    private fun readFileText(path: String): String? {
        val file = File(path)
        val fileReader = FileReader(file)
        var content: String? = null
        try {
            content = fileReader.use { it.readText() }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return content
    }

    fun uploadMinidump(minidumpPath: String, attachmentPath: String) {
        val file = File(minidumpPath)
        if (!file.exists()) {
            EagleLogger.e("${minidumpPath}不存在", RuntimeException("${minidumpPath}文件不存在"))
            return
        }

        val files = HashMap<String, File>()
        val params = HashMap<String, String>()

        val attachmentFile = File(attachmentPath)
        if (attachmentFile.exists()) {
            files["attachment.txt"] = attachmentFile
            // A failed read still sends the "sentry" field, as an empty string.
            val sentryTags: String? = readFileText(attachmentPath)
            if (sentryTags != null) {
                params["sentry"] = sentryTags
            } else {
                params["sentry"] = ""
            }
        }

        files["upload_file_minidump"] = file

        val uploader = SproutCrashManager.uploaderInterface
        // With no uploader registered nothing is sent, and the minidump stays on disk for a later
        // attempt.
        if (uploader != null) {
            EagleLogger.i("start upload minidump:$minidumpPath")
            try {
                val statusCode =
                        uploader.upload(uploader.getUploadUrl(), params, files)
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    EagleLogger.i("上传$minidumpPath 成功")
                    deleteMinidump(minidumpPath)
                } else {
                    // Any status but 200, even 201, is thrown here and caught below, so it is
                    // logged as a failure and the files are kept.
                    throw RuntimeException("status code= $statusCode")
                }
            } catch (e: Exception) {
                EagleLogger.e("上传$minidumpPath 失败", e)
            }
        }
    }

    /**
     * Without fileHelper, the metadata and attachment directory are left behind, but the minidump
     * itself is still deleted.
     */
    private fun deleteMinidump(minidumpPath: String) {
        try {
            fileHelper?.apply {
                val minidumpName = File(minidumpPath).name
                val reportId = getReportId(minidumpName)
                val metadataFile = File(getMetadataPath(reportId))
                metadataFile.delete()
                File(getAttachmentDirPath(reportId)).deleteRecursively()
                EagleLogger.i("删除$minidumpPath 成功")
            }

            val minidump = File(minidumpPath)
            minidump.delete()
        } catch (e: IOException) {
            e.printStackTrace()
            EagleLogger.e("删除$minidumpPath 失败", e)
        } catch (e: SecurityException) {
            e.printStackTrace()
            EagleLogger.e("删除$minidumpPath 失败", e)
        }
    }
}
