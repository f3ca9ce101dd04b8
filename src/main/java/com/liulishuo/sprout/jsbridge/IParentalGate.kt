/*
 * Declares a parental gate check, which ends in onPassed, onFailed or onError with one of the
 * ParentalGateException types.
 */
package com.liulishuo.sprout.jsbridge

interface IParentalGate {
    interface ParentalGateCallback {
        fun onError(error: Throwable)
        fun onPassed()
        fun onFailed()
    }

    /**
     * Open base covering an invalid description and a call already in progress.
     */
    open class ParentalGateException(cause: Throwable? = null) : Exception(cause)
    class InvalidDescriptionException(cause: Throwable? = null) : ParentalGateException(cause)
    class CallInProgressException(cause: Throwable? = null) : ParentalGateException(cause)

    fun verifyParentalGate(
        description: String?,
        callback: ParentalGateCallback
    )
}
