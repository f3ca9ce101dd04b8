package com.liulishuo.sprout.base

/**
 * The private constructor limits subclasses to OK and Err; build values through ok or err.
 */
abstract class Result<T, E> private constructor() {

    companion object {
        fun <T, E> ok(o: T): Result<T, E> {
            return OK(o)
        }

        fun <T, E> err(o: E): Result<T, E> {
            return Err(o)
        }
    }

    class OK<T, N>(val r: T) : Result<T, N>()
    class Err<T, N>(val e: N) : Result<T, N>()
}
