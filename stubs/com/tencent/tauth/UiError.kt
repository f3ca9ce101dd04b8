// Stand-in for the QQ Connect SDK's UiError: the QQ SDK is not served by any registry.
package com.tencent.tauth

/** A QQ login error: a code, a message and details. */
class UiError(
    @JvmField val errorCode: Int,
    @JvmField val errorMessage: String?,
    @JvmField val errorDetail: String?
)
