/*
 * Adapts the Qiniu SDK upload callback to two Kotlin lambdas. A successful upload forwards the key
 * the server reports, a failure is wrapped in an UploadQiniuFileException carrying the status
 * code, and progress reports are ignored.
 */
package com.liulishuo.sprout.qiniuhelper

import com.liulishuo.sprout.utils.SproutLog
import com.qiniu.rs.CallBack
import com.qiniu.rs.CallRet
import com.qiniu.rs.UploadCallRet

class CommonFileCallBack internal constructor(
        private val key: String,
        private val successCallback: (key: String) -> Unit,
        private val failureCallback: (Throwable) -> Unit) : CallBack() {

    override fun onSuccess(ret: UploadCallRet) {
        SproutLog.i("upload qiniu onSuccess $key", ret.toString())
        val uploadKey = ret.key
        successCallback.invoke(uploadKey)
    }

    override fun onFailure(ret: CallRet) {
        SproutLog.w("upload qiniu fail $key", ret.toString())
        failureCallback.invoke(QiniuUploader.UploadQiniuFileException(ret.statusCode))
    }

    override fun onProcess(current: Long, total: Long) {
    }
}
