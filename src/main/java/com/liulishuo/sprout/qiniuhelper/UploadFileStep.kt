package com.liulishuo.sprout.qiniuhelper

import android.content.Context
import android.net.Uri
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * The put step of an audio upload, once its token is there: subscribing uploads the file under
 * the owner's key and emits the sound URL through [UploadFileSuccess]; a failed put ends in
 * onError.
 */
internal class UploadFileStep(val owner: Owner, private val token: String) : ObservableOnSubscribe<String> {

    /**
     * Given the upload token requested for [key], continues with the put step for [uri].
     */
    internal class Owner(val key: String, private val context: Context, private val uri: Uri) :
        Function<QiniuUploader.QiniuToken, ObservableSource<String>> {
        override fun apply(token: QiniuUploader.QiniuToken): ObservableSource<String> =
            Observable.create(UploadFileStep(this, token.uploadToken))

        internal fun put(token: String, onComplete: (String) -> Unit, onError: (Throwable) -> Unit) =
            QiniuUploader.putCommonFile(context, uri, token, key, onComplete, onError)
    }

    override fun subscribe(emitter: ObservableEmitter<String>) {
        owner.put(token, { UploadFileSuccess(this, emitter).invoke() }, { emitter.onError(it) })
    }
}
