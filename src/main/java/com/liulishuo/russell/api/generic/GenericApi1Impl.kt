/*
 * Runs a processor once on an input and delivers its unwrapped result to either a callback or
 * Receiver's onResult. The class is itself an AtomicBoolean that starts at false, and both step1
 * overloads share that flag, so only the first step1 call starts the processor and later calls do
 * nothing. cancel invokes disposable, which is given the handle that startFresh returns.
 */
package com.liulishuo.russell.api.generic

import android.content.Context

import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.ProcessorSuccess
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right

import java.util.concurrent.atomic.AtomicBoolean

open class GenericApi1Impl<A, R>(
    val context: AuthContext,
    val processor: (
        ProcessorSuccess<A>,
        AuthContext,
        Context,
        (Either<Throwable, ProcessorSuccess<R>>) -> Unit) -> (() -> Unit)
) : AuthContext by context, com.liulishuo.russell.api.generic.GenericApi1<A>,
    com.liulishuo.russell.api.generic.Receiver<R>, AtomicBoolean(false) {

    val disposable = CompositeDisposable()

    override fun onResult(result: Either<Throwable, R>) {
        super<Receiver>.onResult(result)
    }

    override fun cancel() {
        disposable.invoke()
    }

    fun step1(input: A, android: Context, callback: (Either<Throwable, R>) -> Unit) {
        // The flag is never reset, so a second call is ignored even after the first has finished.
        if (compareAndSet(false, true)) {
            disposable + processor.startFresh(input, android) { r ->
                callback(
                    when (r) {
                        is Right -> Right(r.value.result)
                        is Left -> r
                    }
                )
            }
        }
    }

    override fun step1(input: A, android: Context) {
        if (compareAndSet(false, true)) {
            disposable + processor.startFresh(input, android) { r ->
                onResult(
                    when (r) {
                        is Right -> Right(r.value.result)
                        is Left -> r
                    }
                )
            }
        }
    }

}
