/*
 * Success callback for an upload step. It logs the owner's key, emits a fixed-host http URL ending
 * in that key, then completes the emitter.
 */
package com.liulishuo.sprout.qiniuhelper

import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.ObservableEmitter

internal class UploadFileSuccess(private val step: UploadFileStep,
                                 private val emitter: ObservableEmitter<String>) : Function0<Unit> {
    override fun invoke() {
        SproutLog.i("uploadFile", "uploadFile func ${step.owner.key} success")
        val url = "http://sound.example/${step.owner.key}"
        emitter.onNext(url)
        emitter.onComplete()
    }
}
