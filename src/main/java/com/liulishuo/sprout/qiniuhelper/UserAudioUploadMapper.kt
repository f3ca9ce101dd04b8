/*
 * Maps an uploaded file's URL to the user-audio metadata submission from
 * QiniuUploader.submitUserAudioApi, using the context and meta object given at construction, so
 * that submitting can follow an upload in a flatMap.
 */
package com.liulishuo.sprout.qiniuhelper

import android.content.Context
import com.google.gson.JsonObject
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal class UserAudioUploadMapper(private val context: Context, private val meta: JsonObject): Function<String, ObservableSource<out QiniuUploader.SubmitDubShowOutput>> {
    private fun uploadUserAudio(qiniuUrl: String): ObservableSource<QiniuUploader.SubmitDubShowOutput> {
        return QiniuUploader.submitUserAudioApi(context, qiniuUrl, meta)
    }

    override fun apply(t: String): ObservableSource<out QiniuUploader.SubmitDubShowOutput> =
            uploadUserAudio(t)
}
