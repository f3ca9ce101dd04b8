/*
 * Builds a cancellable handle whose cancel invokes a CompositeDisposable that the setup function
 * fills in first.
 */
package com.liulishuo.russell.api.generic

import com.liulishuo.russell.internal.CompositeDisposable

interface GenericApi0 {
    fun cancel()

    companion object {
        fun create(f: (CompositeDisposable) -> Unit): GenericApi0 {
            val api = object : GenericApi0 {
                val disposable = CompositeDisposable()

                override fun cancel() {
                    disposable.invoke()
                }
            }
            // f runs before the handle is returned, so its registrations exist before any cancel.
            f(api.disposable)
            return api
        }
    }
}
