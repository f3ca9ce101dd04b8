package com.liulishuo.sprout.utils

/**
 * Each acceptImpl overload hands value, plus any extra arguments, to the visitor's onRight.
 */
data class Right<out R>(val value: R) : Either() {
  override fun <V0> acceptImpl(visitor: Visitor0<V0>): V0 = visitor.onRight(value)

  override fun <V1, P1> acceptImpl(visitor: Visitor1<V1, P1>, p1: P1): V1 =
      visitor.onRight(value, p1)

  override fun <
      V2,
      P1, P2> acceptImpl(visitor: Visitor2<V2, P1, P2>, p1: P1, p2: P2): V2 =
      visitor.onRight(value, p1, p2)

  override fun <
      V3,
      P1, P2, P3> acceptImpl(visitor: Visitor3<V3, P1, P2, P3>, p1: P1, p2: P2, p3: P3): V3 =
      visitor.onRight(value, p1, p2, p3)
}
