/*
 * Adds a fourth parameter step on top of a three-step chain. Step three's result is a processor
 * for P4; initParam3 binds it to this context and hands it on for initParam4 to run. The earlier
 * steps, cancel and the disposable set are all forwarded to prev.
 */
package com.liulishuo.russell.api.generic

import android.content.Context
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.ProcessorSuccess
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right

open class GenericApi4Impl<P1, P2, P3, P4, T>(
    val context: AuthContext,
    val prev: GenericApi3Impl<P1, P2, P3, (ProcessorSuccess<P4>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<T>>) -> Unit) -> () -> Unit>
) : ParamList<P4, T>(), AuthContext by context, GenericApi2<P1, P2>, GenericApi4<P1, P2, P3, P4>,
    Receiver<T> {
    override fun initParam4(param4: P4, android: Context) {
        // Runs the processor handed on by step three with param4, and reports the final Either to
        // this step's onResult.
        dispatch(param4, android, this::onResult)
    }

    override fun initParam3(param3: P3, android: Context) {
        prev.dispatch(param3, android) { ret ->
            // Report the previous step's outcome, then bind its processor to this context for the next step.
            prev.onResult(ret)
            // A Left passes through unchanged, so step four gets the error instead of a processor.
            val ret1 = when (ret) {
                is Left -> ret
                is Right -> Right(inject(this, ret.value))
            }
            deliver(ret1)
        }
    }

    /**
     * The getter reads prev on each access, so all steps share one disposable set.
     */
    override val disposable: CompositeDisposable get() = prev.disposable

    override fun initParam2(param2: P2, android: Context) {
        prev.initParam2(param2, android)
    }

    override fun step1(input: P1, android: Context) {
        prev.step1(input, android)
    }

    override fun cancel() {
        prev.cancel()
    }

    override fun onResult(result: Either<Throwable, T>) {
        super<Receiver>.onResult(result)
    }
}
