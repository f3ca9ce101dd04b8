/*
 * Wraps a callback as a function value that passes each Either result on, but drops it once the
 * shared CompositeDisposable is disposed; the other stored values are never read.
 */
package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either

class AuthFlowGetCallback2(
    private val disposable: CompositeDisposable,
    private val context: AuthContext,
    private val api: String,
    private val queries: Map<String, String?>?,
    private val headers: Map<String, String?>?,
    private val android:Context,
    private val callback: (Either<*, *>) -> Unit
) :
    (Either<*, *>) -> Unit {
    override fun invoke(it: Either<*, *>) {
        if (disposable.isDisposed) return
        callback(it)
    }
}
