/*
 * Runs the first stage of a two-step flow and turns the processor that stage yields into the
 * callable used by the second step. step1 starts prev's processor, reports the unwrapped result to
 * prev, and hands this object a wrapped processor through onProcessor. step2 submits its input
 * with this object's onResult as the callback. The disposable and cancel both go through prev.
 */
package com.liulishuo.russell.api.generic

import android.content.Context
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.ProcessorSuccess
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right

open class GenericApi2Impl<A : Any?, B : Any?, R : Any?>(
  val context: AuthContext,
  val prev: GenericApi1Impl<
    A,
    (
      ProcessorSuccess<out B>,
      AuthContext,
      Context,
      (Either<Throwable, ProcessorSuccess<out R>>) -> Unit
    ) -> () -> Unit
    >
) : GenericApi0,
  GenericApi2<A, B>,
  Receiver<R>,
  AuthContext by context,
  ParamList<B, R>() {


  override val disposable: CompositeDisposable
    get() = prev.disposable

  override fun step1(
    input: A,
    android: Context
  ) {
    // The flag on prev guards the start, so any step1 call after the first does nothing.
    if (prev.compareAndSet(false, true)) {
      prev.disposable.add(with(prev) {
        processor.startFresh(input, android) {
          // Strips the ProcessorSuccess wrapper, so Right(success holding p) becomes Right(p),
          // while a Left passes through unchanged.
          val mapped = when (it) {
            is Left -> it
            is Right -> Right(it.value.value)
          }
          prev.onResult(mapped)

          // Turn the produced processor into the next step's processor, run through this context
          val fullMapped = when (mapped) {
            is Right -> Right(
              { i: B,
                context: Context,
                cb: (Either<Throwable, R>) -> Unit ->
                with(this@GenericApi2Impl) {
                  // Runs inside this object so the second processor uses its AuthContext, and
                  // unwraps the success the same way before the callback.
                  mapped.value.startFresh(i, context) {
                    val mapped2 = when (it) {
                      is Left -> it
                      is Right -> Right(it.value.value)
                    }
                    cb(mapped2)
                  }
                }
              }
            )
            is Left -> mapped
          }
          this@GenericApi2Impl.onProcessor(fullMapped)
        }
      })
    }
  }

  override fun step2(
    b: B,
    android: Context
  ) {
    submit(b, android, this::onResult)
  }

  override fun cancel() {
    prev.cancel()
  }
}
