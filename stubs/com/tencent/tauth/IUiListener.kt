// Stand-in for the QQ Connect SDK's IUiListener: the QQ SDK is not served by any registry.
package com.tencent.tauth

/** The outcome of a QQ login: a response, a cancel, or an error. */
interface IUiListener {
    fun onComplete(response: Any?)
    fun onCancel()
    fun onError(uiError: UiError?)
}
