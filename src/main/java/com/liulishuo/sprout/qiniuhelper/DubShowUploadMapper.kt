/*
 * Maps an uploaded file's URL to the dub-show submit request from
 * QiniuUploader.requestSubmitDubShow, tagged with the id and index given at construction, so that
 * submitting can follow an upload in a flatMap.
 */
package com.liulishuo.sprout.qiniuhelper

import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal class DubShowUploadMapper(val dubShowId: String, val index: Int) : Function<String, ObservableSource<out QiniuUploader.SubmitDubShowOutput>> {
    private fun uploadDubShow(qiniuUrl: String): ObservableSource<QiniuUploader.SubmitDubShowOutput> {
        return QiniuUploader.requestSubmitDubShow(qiniuUrl, dubShowId, index)
    }

    override fun apply(t: String): ObservableSource<out QiniuUploader.SubmitDubShowOutput> = uploadDubShow(t)
}
