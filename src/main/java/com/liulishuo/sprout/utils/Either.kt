/*
 * Represents a value that is one of two alternatives, Left or Right, with equality and hashing
 * based on the side and the held value. Callers branch on it through visitor interfaces whose
 * accept overloads take zero to three extra inputs alongside the visitor.
 */
package com.liulishuo.sprout.utils

sealed class Either<out L, out R> {
    /**
     * A null value hashes to 0. Left and Right holding equal values share a hash but never compare
     * equal.
     */
    override fun hashCode(): Int = when (this) {
        is Left -> value?.hashCode() ?: 0
        is Right -> value?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean = other is Either<*, *> && when (this) {
        is Left -> other is Left<*> && value == other.value
        is Right -> other is Right<*> && value == other.value
    }

    abstract fun <O> accept(visitor: Either.Visitor0<in L, in R, O>): O

    abstract fun <I, O> accept(visitor: Either.Visitor1<in L, in R, I, O>, input: I): O

    abstract fun <I1, I2, O> accept(
        visitor: Either.Visitor2<in L, in R, I1, I2, O>,
        input1: I1,
        input2: I2
    ): O

    abstract fun <I1, I2, I3, O> accept(
        visitor: Either.Visitor3<in L, in R, I1, I2, I3, O>,
        input1: I1,
        input2: I2,
        input3: I3
    ): O

    companion object {
        /**
         * The explicit type parameters let callers, including Java code through JvmStatic, name
         * the type of the unused side.
         */
        @JvmStatic
        fun <L, R> ofLeft(o: L): Either<L, R> {
            return Left(o)
        }

        @JvmStatic
        fun <L, R> ofRight(o: R): Either<L, R> {
            return Right(o)
        }
    }

    interface Visitor0<L, R, O> {
        fun onLeft(value: L): O
        fun onRight(value: R): O
    }

    interface Visitor1<L, R, I, O> {
        fun onLeft(value: L, input: I): O
        fun onRight(value: R, input: I): O
    }

    interface Visitor2<L, R, I1, I2, O> {
        fun onLeft(value: L, input1: I1, input2: I2): O
        fun onRight(value: R, input1: I1, input2: I2): O
    }

    interface Visitor3<L, R, I1, I2, I3, O> {
        fun onLeft(value: L, input1: I1, input2: I2, input3: I3): O
        fun onRight(value: R, input1: I1, input2: I2, input3: I3): O
    }
}
