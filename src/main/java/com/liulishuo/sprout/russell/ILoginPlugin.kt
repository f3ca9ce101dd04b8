package com.liulishuo.sprout.russell

/**
 * The listener-and-handle shape of a login step for callers that take no Kotlin lambdas: the
 * step reports to an [Observer] and returns a [Cancellable] that stops it.
 */
interface ILoginPlugin {

    /** Hears the outcome of the step. */
    interface Observer<T> {
        fun onSuccess(value: T)

        fun onFailure(throwable: Throwable)
    }

    /** Stops the step; later outcomes are not delivered. */
    interface Cancellable {
        fun cancel()
    }
}
