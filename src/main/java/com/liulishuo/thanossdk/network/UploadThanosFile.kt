/*
 * Uploads the log files that ThanosNative.fetchLogFile reports, each given as a path, when
 * onUploaded is called. Each request runs synchronously. A successful upload asks ThanosNative to
 * delete that log, while a failed one leaves it in place. The Wi-Fi-only rule and the
 * three-failure cutoff work the same way as for crash files.
 */
package com.liulishuo.thanossdk.network

import com.liulishuo.thanossdk.ThanosConfig
import com.liulishuo.thanossdk.getValue
import com.liulishuo.thanossdk.interfaces.IUploadListener
import com.liulishuo.thanossdk.onlyWifiKey
import com.liulishuo.thanossdk.thanosnative.ThanosNative
import com.liulishuo.thanossdk.utils.ThanosNetworkUtils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okhttp3.OkHttpClient
import java.io.File
import java.io.IOException

internal class UploadThanosFile : IUploadListener {
    private val TAG = "UploadThanosFile"

    override fun onUploaded(thanosNetwork: ThanosNetwork) {
        // Catches any exception from fetching the list or from the uploads, so a failure here
        // never reaches the caller of onUploaded.
        try {
            val LogFile = ThanosNative.fetchLogFile()
            uploadThanosLogs(LogFile, thanosNetwork.config, thanosNetwork.okHttpClient)
        } catch (e: Exception) {
            ThanosSelfLog.e(TAG, { e.toString() })
        }
    }

    /**
     * Returns 1 for a non-success status or an IOException. It returns 0 on success, and also when
     * buildUploadRequest gives null, so a missing request does not count toward the cutoff.
     */
    fun uploadThanosLog(file: File, config: ThanosConfig, okHttpClient: OkHttpClient): Int {
        val request = config.buildUploadRequest(file)
        if (request != null) {
            try {
                val response = okHttpClient.newCall(request).execute()
                ThanosSelfLog.d(
                    TAG,
                    { "uploadThanosLog result = ${response.isSuccessful}, name = ${file.path}" }
                )
                if (response.isSuccessful) {
                    response.body()?.string()
                    ThanosNative.deleteLogFile(file.absolutePath)
                } else {
                    response.body()?.close()
                    return 1
                }
            } catch (e: IOException) {
                ThanosSelfLog.e(TAG, { e.message })
                return 1
            }
        }
        return 0
    }

    fun uploadThanosLogs(files: Array<String>?, config: ThanosConfig, okHttpClient: OkHttpClient) {
        if (files == null) return
        val isOnlyWifi = config.getValue(onlyWifiKey)
        val isInWifi = ThanosNetworkUtils.isInWifi()
        ThanosSelfLog.d(TAG, { "isOnlyWifi = ${isOnlyWifi}, isInWifi = ${isInWifi} filesize${files.size}"})
        // The loop runs unless Wi-Fi is required and the device is not on Wi-Fi.
        if (!(isOnlyWifi && !isInWifi)) {
            var sum = 0
            for (name in files) {
                val file = File(name)
                sum += uploadThanosLog(file, config, okHttpClient)
                // The batch ends after three failures in total. For example, if the first three
                // paths fail, every remaining path is left for a later call.
                if (sum >= 3) {
                    break
                }
            }
        }
    }
}
