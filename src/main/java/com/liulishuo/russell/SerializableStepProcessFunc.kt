package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.Either

/**
 * A step function type that can be built from a lambda or from a [SingleStep].
 */

interface SerializableStepProcessFunc<T, R> : ((AuthContext, T, Context, (Either<Throwable, R>) -> Unit) -> (() -> Unit)) {
    companion object {

        // create a SerializableStepProcessFunc based on a Function4 lambda
        fun <T, R> fromFunction4(g: (AuthContext, T, Context, (Either<Throwable, R>) -> Unit) -> (() -> Unit)): SerializableStepProcessFunc<T, R> {
            // Wraps the lambda so it satisfies the named interface; the returned cancel function
            // comes straight from g.
            return object : SerializableStepProcessFunc<T, R> {
                override fun invoke(authContext: AuthContext, input: T, context: Context, callback: (Either<Throwable, R>) -> Unit): () -> Unit {
                    return g(authContext, input, context, callback)
                }
            }
        }

        // create a SerializableStepProcessFunc based on a SingleStep
        fun <T, R> fromSingleStep(g: SingleStep<T, out R>): SerializableStepProcessFunc<T, R> {
            return object : SerializableStepProcessFunc<T, R> {
                override fun invoke(authContext: AuthContext, input: T, context: Context, callback: (Either<Throwable, R>) -> Unit): () -> Unit {
                    return with(g) { authContext.invoke(input, context, callback) }
                }
            }
        }
    }
}
