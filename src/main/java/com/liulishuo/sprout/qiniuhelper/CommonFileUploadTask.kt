/*
 * Turns a fetched upload token into an Observable that uploads one file through
 * QiniuUploader.putCommonFile under the key, with the prefix folded in when set. Nothing is
 * uploaded until the Observable is subscribed. CommonFileUploaded and CommonFileUploadFailed then
 * complete or fail that same emitter.
 */
package com.liulishuo.sprout.qiniuhelper

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.liulishuo.sprout.User
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref

internal class CommonFileUploadTask(private val key: String,
                                    private val user: User,
                                    private val uri: Uri,
                                    private val prefix: String,
                                    private val context: Context) : Function<QiniuUploader.QiniuToken, ObservableSource<out String>> {
    override fun apply(token: QiniuUploader.QiniuToken): ObservableSource<out String> = uploadWithToken(token)

    private fun uploadWithToken(token: QiniuUploader.QiniuToken) = Observable.create(ObservableOnSubscribe<String> { emitter ->
        try {
            // The final key sits in a shared holder so that CommonFileUploaded builds its URL from
            // the prefixed value.
            val uploadKey = Ref.ObjectRef<String>()
            uploadKey.element = this.key
            // For example, key a.mp3 with prefix audio becomes audio/a.mp3, while an empty prefix
            // leaves the key unchanged.
            if (!TextUtils.isEmpty(prefix)) {
                uploadKey.element = "$prefix/${uploadKey.element}"
            }
            QiniuUploader.putCommonFile(context, uri, token.uploadToken,
                    uploadKey.element,
                    CommonFileUploaded(emitter, uploadKey), CommonFileUploadFailed(emitter))
        } catch (e: Exception) {
            // Errors thrown while starting the upload reach the subscriber instead of escaping
            // subscribe.
            emitter.onError(e)
        }
    })
}
