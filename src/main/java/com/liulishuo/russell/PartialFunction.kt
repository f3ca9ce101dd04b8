/*
 * Defines functions that report which inputs they accept. It offers an always-rejecting empty
 * instance and builders from a type check or a PartialFunctionRef.
 */
package com.liulishuo.russell

interface PartialFunction<I, out O> : Function1<I, O> {

  fun isDefinedAt(input: I): Boolean

  /**
   * One instance serves every empty() call through an unchecked cast, and invoking it throws.
   */
  private object Empty : PartialFunction<Any?, Any?> {

    override fun isDefinedAt(input: Any?) = false

    override fun invoke(p1: Any?): Any? =
      throw IllegalArgumentException("empty is not defined at $p1")

  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    fun <I, O> empty(): PartialFunction<I, O> = Empty as PartialFunction<I, O>

    inline fun <reified I, O> typed(noinline block: (I) -> O): PartialFunction<I, O> = object : PartialFunction<I, O> {
      override fun invoke(p1: I): O = block(p1)
      // Defined exactly when the input is an instance of I; with a nullable I, null also passes.
      override fun isDefinedAt(input: I): Boolean = input is I
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun <I, O> partial(noinline builder: PartialFunctionRef<in I, O>.() -> Unit): PartialFunction<I, O> =
      PartialFunctionRef<I, O>().let {
        builder(it)
        it.build()
      }
  }

}
