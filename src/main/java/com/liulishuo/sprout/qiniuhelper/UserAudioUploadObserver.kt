/*
 * Observes a user-audio submission and cleans up after it. A non-empty success value, or an
 * UploadQiniuFileException with status code 614, drops each cached unfinished user audio matching
 * this file's path, saves the cache and deletes the local file. Any other error is only logged,
 * and completion is ignored.
 */
package com.liulishuo.sprout.qiniuhelper

import android.net.Uri
import com.google.gson.JsonObject
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.File

class UserAudioUploadObserver internal constructor(private val meta: JsonObject, private val fileUri: Uri): Observer<QiniuUploader.SubmitDubShowOutput> {
    private fun handleResult(t: QiniuUploader.SubmitDubShowOutput) {
        SproutLog.i("uploadFile", "uploadFile success ${t.success} $meta $fileUri")
        if (t.success.isNotEmpty()) {
            for (cache in QiniuUploader.getUnfinishedUserAudios()) {
                if (cache.filePath == fileUri.path) {
                    QiniuUploader.getUnfinishedUserAudios().remove(cache)
                }
            }
            QiniuUploader.saveUnfinishedUserAudios()
            // The delete result is not checked, so a file that is already missing simply returns
            // false.
            File(fileUri.path).delete()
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
        // The code is the upload status code, as CommonFileCallBack wraps ret.statusCode into this
        // exception.
        if (e is QiniuUploader.UploadQiniuFileException && e.code == 614) {
            for (cache in QiniuUploader.getUnfinishedUserAudios()) {
                if (cache.filePath == fileUri.path) {
                    QiniuUploader.getUnfinishedUserAudios().remove(cache)
                }
            }
            QiniuUploader.saveUnfinishedUserAudios()
            File(fileUri.path).delete()
        } else {
            // Any other error keeps the cache entry and the local file in place.
            SproutLog.e("Audio_uploader", "error_fileUri_path=${fileUri.path}", e)
        }
    }
}
