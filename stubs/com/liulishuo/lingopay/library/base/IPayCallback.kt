// Stand-in for the maker's payment library (base.IPayCallback): no registry serves it.
// Written from the app's implementations.
package com.liulishuo.lingopay.library.base

/**
 * The outcome of a payment. The stand-in payment classes only ever call [fail] or [cancel].
 */
interface IPayCallback {

    /** The payment failed; [o] is a message string. */
    fun fail(o: Any?)

    fun success()

    fun cancel()
}
