// Stand-in for the aiedevice SDK's common ResultListener: the vendor SDK is not served by any
// registry.
package com.aiedevice.common

import com.aiedevice.bean.Result

/** Hears the outcome of a device call: a result, or an error code and message. */
abstract class ResultListener {
    abstract fun onSuccess(result: Result?)
    abstract fun onError(code: Int, message: String?)
}
