/*
 * On subscription, writes the uploaded URL into the meta object, encodes it with BuildUserAudio,
 * posts it as an octet-stream body and emits the first response.
 */
package com.liulishuo.sprout.qiniuhelper

import android.content.Context
import com.google.gson.JsonObject
import com.liulishuo.sprout.api.Api
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import okhttp3.MediaType
import okhttp3.RequestBody

internal class UserAudioApiSource(private val meta: JsonObject, private val url: String, private val context: Context) : ObservableOnSubscribe<QiniuUploader.SubmitDubShowOutput> {
    override fun subscribe(it: ObservableEmitter<QiniuUploader.SubmitDubShowOutput>) {
        // This changes the caller's JsonObject, so the meta object still carries qiniuUrl
        // afterwards.
        meta.addProperty("qiniuUrl", url)
        val bs = BuildUserAudio.buildEncodedAudioMeta(context, meta)
        val body = RequestBody.create(MediaType.parse("application/octet-stream"), bs)
        val service = Api.createService(QiniuUploader.QiniuService::class.java, true)
        // This blocks the subscribing thread. Any exception thrown here is passed to the
        // subscriber as an error by Observable.create.
        val output = service.submitUserAudioMeta(body).blockingFirst()
        it.onNext(output)
        it.onComplete()
    }
}
