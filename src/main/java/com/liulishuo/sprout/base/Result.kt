/*
 * Two-case result: ok wraps a value in OK, and err wraps an error in Err.
 */
package com.liulishuo.sprout.base

/**
 * The private constructor means only OK and Err can subclass it.
 */
abstract class Result<T, E> private constructor() {

    companion object {
        fun <T, E> ok(value: T): Result<T, E> {
            return OK(value)
        }

        fun <T, E> err(error: E): Result<T, E> {
            return Err(error)
        }
    }

    class OK<T, N>(val value: T) : Result<T, N>()
    class Err<T, N>(val error: N) : Result<T, N>()
}
