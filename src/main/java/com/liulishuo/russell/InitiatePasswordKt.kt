/*
 * Chains the InitiatePassword step into a ResetPasswordWithoutCode built from the returned session
 * plus the input's uid and signup flag. withInput makes the step's result pair the original input
 * with the response. The returned CompositeDisposable is the cancel handle, and once it is
 * disposed, late results are dropped instead of delivered. The buildParams overloads build the
 * request bodies for the three password steps, each wrapping the shared request from
 * createRussellRequest.
 */
@file:JvmName("InitiatePasswordKt")

package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right

/**
 * Runs [InitiatePassword] and turns its input and returned session into a [ResetPasswordWithoutCode].
 */
val processor: (ProcessorSuccess<InitiatePassword>, AuthContext, Context,
                (Either<Throwable, ProcessorSuccess<ResetPasswordWithoutCode>>) -> Unit) -> () -> Unit =
    ProcessorOps.withInput(InitiatePassword.toProcessor()).let { step ->
        { success, context, android, callback ->
            val disposable = CompositeDisposable()
            // The step's cancel handle is registered so that disposing the returned disposable
            // also cancels the in-flight request.
            disposable.add(step(success, context, android) { inner ->
                if (!disposable.isDisposed) {
                    // Any exception thrown while mapping becomes Left instead of escaping into the
                    // step's callback.
                    val mapped: Either<Throwable, ResetPasswordWithoutCode> = try {
                        val pairs = when (inner) {
                            is Right -> Right(inner.value.result)
                            is Left -> inner
                        }
                        when (pairs) {
                            is Right -> {
                                // The value is the (input, response) pair supplied by withInput.
                                val (input, response) = pairs.value
                                Right(ResetPasswordWithoutCode(response.session, input.uid, input.isSignup))
                            }
                            is Left -> pairs
                        }
                    } catch (e: Throwable) {
                        Left(e)
                    }
                    callback(
                        when (mapped) {
                            is Left -> mapped
                            is Right -> inner.withResult(mapped.value)
                        }
                    )
                }
            })
            disposable
        }
    }

internal fun buildParams(
    context: AuthContext,
    input: InitiatePassword,
    androidContext: Context
): InitiatePassword.Params {
    // Invoking uidType signs the uid with the pool id; the flow is sent as its raw string, such as
    // "RESET_PWD".
    return InitiatePassword.Params(
        input.uidType(input.uid, context.poolId),
        input.authFlowType.rawType,
        context.createRussellRequest(input.isSignup, androidContext)
    )
}

internal fun buildParams(
    context: AuthContext,
    input: ResetPassword,
    androidContext: Context
): ResetPassword.Params {
    return ResetPassword.Params(
        input.session,
        ResetPassword.PWDResp(input.password),
        context.createRussellRequest(input.isSignup, androidContext)
    )
}

internal fun buildParams(
    context: AuthContext,
    input: ResetPasswordCode,
    androidContext: Context
): ResetPasswordCode.Params {
    // The code and uid go together in CodeResp, and the session is passed separately.
    return ResetPasswordCode.Params(
        ResetPasswordCode.CodeResp(input.code, input.uid),
        input.session,
        context.createRussellRequest(input.isSignup, androidContext)
    )
}
