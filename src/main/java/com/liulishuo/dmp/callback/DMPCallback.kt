/*
 * Callback for a request's outcome; implementers must override onSuccess and onError, while
 * onFailure does nothing by default.
 */
package com.liulishuo.dmp.callback

import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.FailureResult
import com.liulishuo.dmp.model.SuccessResult

interface DMPCallback {

    fun onSuccess(successResult:SuccessResult)

    fun onFailure(failureResult: FailureResult){}

    fun onError(errorResult: ErrorResult)
}
