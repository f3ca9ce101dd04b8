package com.liulishuo.sprout.utils

/**
 * The left side of an [Either]; each accept overload hands value, plus any extra arguments, to
 * the visitor's onLeft.
 */
data class Left<out L>(val value: L) : Either<L, Nothing>() {
    override fun <O> accept(visitor: Visitor0<in L, in Nothing, O>): O = visitor.onLeft(value)

    override fun <I, O> accept(visitor: Visitor1<in L, in Nothing, I, O>, input: I): O =
        visitor.onLeft(value, input)

    override fun <I1, I2, O> accept(
        visitor: Visitor2<in L, in Nothing, I1, I2, O>,
        input1: I1,
        input2: I2
    ): O = visitor.onLeft(value, input1, input2)

    override fun <I1, I2, I3, O> accept(
        visitor: Visitor3<in L, in Nothing, I1, I2, I3, O>,
        input1: I1,
        input2: I2,
        input3: I3
    ): O = visitor.onLeft(value, input1, input2, input3)
}
