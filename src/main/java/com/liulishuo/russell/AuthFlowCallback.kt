package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left

/**
 * The network callback of a request a step sent: it keeps what was sent (api, headers, params), so
 * a failure can be logged with it, and drops a reply that arrives after the step was cancelled
 * ([disposable]), so the step's callback never runs after a cancel.
 */
class AuthFlowCallback<R>(
    val disposable: CompositeDisposable,
    val authContext: AuthContext,
    val api: String,
    val headers: Map<String, Any?>,
    val params: Any?,
    val context: Context,
    val callback: (Either<Throwable, R>) -> Unit
) : (Either<Throwable, R>) -> Unit {

    override fun invoke(result: Either<Throwable, R>) {
        if (disposable.isDisposed) return
        if (result is Left && AuthContext.debug) {
            AuthContext.logger(AuthContext.logTag + "AuthFlow", "$api failed for $params: ${result.value}")
        }
        callback(result)
    }
}
