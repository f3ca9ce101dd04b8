/*
 * Observes a dub-show submission. When the returned success value is non-empty, each cached
 * unfinished dub show whose file path equals this file's path is dropped and the cache is saved.
 * Errors are only logged, and completion is ignored.
 */
package com.liulishuo.sprout.qiniuhelper

import android.net.Uri
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class DubShowUploadObserver internal constructor(private val fileUri: Uri): Observer<QiniuUploader.SubmitDubShowOutput> {
    private fun handleResult(t: QiniuUploader.SubmitDubShowOutput) {
        if (t.success.isNotEmpty()) {
            for (cache in QiniuUploader.getUnfinishedDubShows()) {
                if (cache.filePath == fileUri.path) {
                    QiniuUploader.getUnfinishedDubShows().remove(cache)
                }
            }
            // The cache is saved even when no entry matched.
            QiniuUploader.saveUnfinishedDubShows()
        }
    }

    override fun onComplete() {

    }

    override fun onSubscribe(d: Disposable) {

    }

    override fun onNext(value: QiniuUploader.SubmitDubShowOutput) {
        handleResult(value)
    }

    override fun onError(e: Throwable) {
        SproutLog.e("Audio_uploader", "error_fileUri_path=${fileUri.path}", e)
    }
}
