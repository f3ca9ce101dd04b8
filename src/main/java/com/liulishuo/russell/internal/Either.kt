package com.liulishuo.russell.internal

/**
 * The result of a step: [Left] holds what went wrong, [Right] what came out. Every step and callback
 * of the login flows speaks in this type, so it lives in the library rather than in the app.
 *
 * Both sides are covariant and each case fixes the other side to Nothing, so a Left built for one
 * Either type passes unchanged where another Either with the same left type is expected.
 */
sealed class Either<out L, out R> {
    companion object {
        fun <L, R> left(value: L): Either<L, R> = Left(value)

        fun <L, R> right(value: R): Either<L, R> = Right(value)
    }
}

/** The failed side of an [Either]. */
data class Left<out L>(val value: L) : Either<L, Nothing>()

/** The successful side of an [Either]. */
data class Right<out R>(val value: R) : Either<Nothing, R>()
