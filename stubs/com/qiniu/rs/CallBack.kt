// Stand-in for the Qiniu 6.x SDK's CallBack: no registry serves the 6.x Qiniu API.
// The app's callers override two different sets of methods, so both are here and linked.
package com.qiniu.rs

/**
 * Hears how an upload goes. The upload calls [onProcess], then [onSuccess] or [onFailure]; by
 * default these pass on to [progress], [complete] (with the response body) and [error] (with the
 * failure's exception), so a caller may override either set. [cancelled] is never called, since an
 * upload here cannot be cancelled.
 */
abstract class CallBack {
    open fun onProcess(current: Long, total: Long) {
        progress(current, total)
    }

    open fun onSuccess(ret: UploadCallRet) {
        complete(ret.response)
    }

    open fun onFailure(ret: CallRet) {
        error(ret.exception ?: Exception("upload failed: $ret"))
    }

    open fun progress(uploaded: Long, total: Long) {}

    open fun complete(response: String) {}

    open fun error(throwable: Throwable) {}

    open fun cancelled() {}
}
