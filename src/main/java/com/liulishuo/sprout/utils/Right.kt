package com.liulishuo.sprout.utils

/**
 * The right side of an [Either]; each accept overload hands value, plus any extra arguments, to
 * the visitor's onRight.
 */
data class Right<out R>(val value: R) : Either<Nothing, R>() {
    override fun <O> accept(visitor: Visitor0<in Nothing, in R, O>): O = visitor.onRight(value)

    override fun <I, O> accept(visitor: Visitor1<in Nothing, in R, I, O>, input: I): O =
        visitor.onRight(value, input)

    override fun <I1, I2, O> accept(
        visitor: Visitor2<in Nothing, in R, I1, I2, O>,
        input1: I1,
        input2: I2
    ): O = visitor.onRight(value, input1, input2)

    override fun <I1, I2, I3, O> accept(
        visitor: Visitor3<in Nothing, in R, I1, I2, I3, O>,
        input1: I1,
        input2: I2,
        input3: I3
    ): O = visitor.onRight(value, input1, input2, input3)
}
