/*
 * Combines partial functions: orElse tries the left one, then the right, and invokeOrPass returns
 * inputs unchanged where the function is undefined.
 */
@file:JvmName("PartialFunctionKt")

package com.liulishuo.russell

inline infix fun <A, B> PartialFunction<in A, B>.orElse(g: PartialFunction<in A, B>): PartialFunction<A, B> = object : PartialFunction<A, B> {
  override fun isDefinedAt(input: A): Boolean {
    return this@orElse.isDefinedAt(input) || g.isDefinedAt(input)
  }

  // The left function wins when both are defined; if neither is, g runs and decides.
  override fun invoke(p1: A) =
    (if (this@orElse.isDefinedAt(p1)) this@orElse else g).invoke(p1)
}

inline fun <A> PartialFunction<in A, A>.invokeOrPass(): (A) -> A = { input ->
  if (isDefinedAt(input)) invoke(input) else input
}
