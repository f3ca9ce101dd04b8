/*
 * Contract for receiving a DMP data request result: onSuccess gets the resource data, which may be
 * null, with the success result, and onError gets the failure.
 */
package com.liulishuo.sprout.dmp

import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import org.json.JSONException

interface DMPDataCallback {
    @Throws(JSONException::class)
    fun onSuccess(resourceData: DMPManager.DMPResourceData?, dmpData: SuccessResult)

    fun onError(errorResult: ErrorResult)
}
