// Stand-in for Huawei HMS's ApiException: the HMS SDK is not served by any registry.
package com.huawei.hms.common

/** The failure HMS calls report; [statusCode] says why. */
class ApiException(val statusCode: Int, message: String?) : Exception(message)
