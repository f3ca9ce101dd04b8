/*
 * Success callback that ignores the key returned by the server, emits a fixed-host https URL
 * ending in the prefixed key from the shared holder, then completes.
 */
package com.liulishuo.sprout.qiniuhelper

import io.reactivex.ObservableEmitter
import kotlin.jvm.internal.Ref

internal class ImageFileUploaded(private val emitter: ObservableEmitter<String>,
                                 private val uploadKey: Ref.ObjectRef<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        emitter.onNext("https://static.example/${uploadKey.element}")
        emitter.onComplete()
    }
}
