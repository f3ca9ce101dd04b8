/*
 * Failure callback that ends the emitter's stream with the given error.
 */
package com.liulishuo.sprout.qiniuhelper

import io.reactivex.ObservableEmitter

internal class ImageFileUploadFailed(private val emitter: ObservableEmitter<String>) : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        emitter.onError(it)
    }
}
