/*
 * Adds a third step to a GenericApi2Impl chain whose second step produces another processor. step1
 * goes straight to prev. step2 submits to prev, forwards the raw result to prev's listener and
 * passes the injected processor to this object's onProcessor. step3 then submits its input with
 * this object's onResult as the callback. The disposable and cancel both go through prev.
 */
package com.liulishuo.russell.api.generic

import android.content.Context
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.ProcessorSuccess
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right

open class GenericApi3Impl<A : Any?, B : Any?, C : Any?, R : Any?>(
  val context: AuthContext,
  val prev: GenericApi2Impl<
    A,
    B,
    (
      ProcessorSuccess<out C>,
      AuthContext,
      Context,
      (Either<Throwable, ProcessorSuccess<out R>>) -> Unit
    ) -> () -> Unit
    >
) : GenericApi1<A>,
  GenericApi3<A, B, C>,
  Receiver<R>,
  AuthContext by context,
  ParamList<C, R>() {


  override val disposable: CompositeDisposable
    get() = prev.disposable

  override fun step1(
    input: A,
    android: Context
  ) {
    prev.step1(input, android)
  }

  override fun step2(
    b: B,
    android: Context
  ) {
    prev.submit(b, android) {
      prev.onResult(it)
      // Only a Right result goes through inject; a Left error reaches onProcessor unchanged.
      val mapped = when (it) {
        is Right -> Right(inject(it.value))
        is Left -> it
      }
      onProcessor(mapped)
    }
  }

  override fun step3(
    c: C,
    android: Context
  ) {
    submit(c, android, this::onResult)
  }

  override fun cancel() {
    prev.cancel()
  }
}
