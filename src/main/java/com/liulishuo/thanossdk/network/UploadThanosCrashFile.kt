/*
 * Uploads every file in the crash proto directory when onUploaded is called, using the config and
 * OkHttp client carried by the ThanosNetwork. The calls run one at a time on the caller's thread.
 * A file is deleted only after its upload succeeds, so a failed file stays in the directory for a
 * later call. A Wi-Fi-only setting can skip the whole batch, and the batch stops once three
 * uploads have failed.
 */
package com.liulishuo.thanossdk.network

import com.liulishuo.thanossdk.ThanosConfig
import com.liulishuo.thanossdk.getValue
import com.liulishuo.thanossdk.interfaces.IUploadListener
import com.liulishuo.thanossdk.onlyWifiKey
import com.liulishuo.thanossdk.utils.FileUtils
import com.liulishuo.thanossdk.utils.ThanosNetworkUtils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okhttp3.OkHttpClient
import java.io.File
import java.io.IOException

internal class UploadThanosCrashFile : IUploadListener {
    private val TAG = "UploadThanosCrashFile"

    override fun onUploaded(thanosNetwork: ThanosNetwork) {
        ThanosSelfLog.d(TAG, { "UploadThanosCrashFile" })
        val fileList = getCrashProtoFiles();
        uploadCrashFiles(fileList.toTypedArray(), thanosNetwork.config, thanosNetwork.okHttpClient)
    }

    /**
     * Returns an empty list when the directory is missing or unreadable, because listFiles then
     * gives null. Any exception thrown while resolving the path is logged, and the method returns
     * whatever was collected so far.
     */
    private fun getCrashProtoFiles(): MutableList<File> {
        val crashFiles: MutableList<File> = mutableListOf()
        try {
            val crashDir = File(FileUtils.getCrashProtoDirPath())
            val files = crashDir.listFiles()
            if (files != null) {
                crashFiles.addAll(files)
            }
        } catch (e: Exception) {
            ThanosSelfLog.e(TAG, { e.toString() })
        }
        return crashFiles
    }

    /**
     * The call is executed on the calling thread, so the result is known before this method
     * returns. Returns 0 when no request could be built.
     */
    fun uploadCrashFile(file: File, config: ThanosConfig, okHttpClient: OkHttpClient): Int {
        ThanosSelfLog.v(TAG, "uploadCrashFile is called , file = " + file.absoluteFile)
        // A value of 1 marks one failed attempt, either a non-success status or an IOException;
        // uploadCrashFiles adds these values up to decide when to stop.
        var retNum = 0
        val request = config.buildCrashUploadRequest(file)
        if (request != null) {
            try {
                val response = okHttpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    ThanosSelfLog.d(
                        TAG,
                        {
                            "uploadCrashFile result = ${response.isSuccessful}, name = ${file.path}"
                        }
                    )
                    // Reading the body to its end releases the response before the local copy of
                    // the file is removed.
                    response.body()?.string()
                    try {
                        file.delete()
                    } catch (e: Exception) {
                        ThanosSelfLog.e(TAG, { "delete file failed ${e.message}" })
                    }
                } else {
                    ThanosSelfLog.d(TAG, { "failed upload ${response.code()}" })
                    response.close()
                    retNum = 1
                }
            } catch (e: IOException) {
                retNum = 1
                ThanosSelfLog.e(TAG, { e.message })
            }
        }
        return retNum
    }

    fun uploadCrashFiles(files: Array<File>?, config: ThanosConfig, okHttpClient: OkHttpClient) {
        if (files == null) return
        val isOnlyWifi = config.getValue(onlyWifiKey)
        val isInWifi = ThanosNetworkUtils.isInWifi()
        ThanosSelfLog.d(TAG, { "isOnlyWifi = ${isOnlyWifi}, isInWifi = ${isInWifi} size = ${files.size}" })
        // The batch is skipped only when Wi-Fi is required and the device is not on Wi-Fi; every
        // other combination uploads.
        if (!(isOnlyWifi && !isInWifi)) {
            var sum = 0
            for (file in files) {
                sum += uploadCrashFile(file, config, okHttpClient)
                // Failures count across the whole batch, not just in a row. For example, with
                // failures on files 1, 3 and 5, the loop stops after file 5 and leaves the later
                // files for the next call.
                if (sum >= 3) {
                    break
                }
            }
        }
    }
}
