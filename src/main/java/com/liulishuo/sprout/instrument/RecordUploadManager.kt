/*
 * Adds the score report, duration and spoken text to the upload metadata, then uploads the audio
 * file through QiniuUploader. The caller's qiniuExtra object is changed in place.
 */
package com.liulishuo.sprout.instrument

import android.content.Context
import android.net.Uri
import com.google.gson.JsonObject
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.qiniuhelper.QiniuUploader
import com.liulishuo.sprout.utils.SproutLog

class RecordUploadManager {
    companion object {
        fun uploadRecording(
            context: Context,
            audioFilePath: String,
            qiniuExtra: JsonObject?,
            scoreReport: JsonObject,
            duration: Float,
            spokenText: String,
        ) {
            // A null qiniuExtra skips the upload itself, not just the metadata.
            if (qiniuExtra == null) {
                return
            }
            // Gson replaces any existing score, durationSec or spokenText entries.
            qiniuExtra.add("score", scoreReport)
            qiniuExtra.addProperty("durationSec", duration)
            qiniuExtra.addProperty("spokenText", spokenText)
            SproutLog.i("uploadAudio", "duration ${duration}  spokenText ${spokenText}")
            val uri: Uri = UriUtil.buildRawUri(audioFilePath)
            QiniuUploader.uploadUserAudio(context, uri, qiniuExtra)
        }
    }
}
