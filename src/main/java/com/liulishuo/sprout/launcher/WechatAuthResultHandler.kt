/*
 * Passes every Either result, error or success alike, to the emitter's onSuccess, so a failure
 * reaches the Single as a value rather than through onError.
 */
package com.liulishuo.sprout.launcher

import com.liulishuo.russell.MaybeAuthenticationResult
import com.liulishuo.russell.internal.Either
import io.reactivex.SingleEmitter

internal class WechatAuthResultHandler(
    private val emitter: SingleEmitter<Either<Throwable, MaybeAuthenticationResult>>
)
    : Function1<Either<Throwable, MaybeAuthenticationResult>, Unit> {
    override fun invoke(it: Either<Throwable, MaybeAuthenticationResult>) {
        emitter.onSuccess(it)
    }

}
