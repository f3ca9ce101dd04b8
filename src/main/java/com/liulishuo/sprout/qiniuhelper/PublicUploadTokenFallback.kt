/*
 * Replaces any token-fetch error with a token built from an empty string.
 */
package com.liulishuo.sprout.qiniuhelper

import io.reactivex.functions.Function

internal object PublicUploadTokenFallback : Function<Throwable, QiniuUploader.QiniuToken> {
    override fun apply(throwable: Throwable): QiniuUploader.QiniuToken = QiniuUploader.QiniuToken("")
}
