/*
 * Builds a processor that takes the previous step's String as the SMS code and pairs it with the
 * stored mobile, signup flag and session to make a RespondSms. It then runs the RespondSms step
 * processor, and composing with AuthenticationOrThrow moves the result from AuthResponse to
 * AuthenticationResult.
 */
package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable

class VerifySmsCodeBuilder(
    override val tag: String,
    private val mobile: String,
    private val isSignup: Boolean,
    private val session: String
) : ProcessorBuilder<String, AuthenticationResult> {

    override fun build(): (ProcessorSuccess<String>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<AuthenticationResult>>) -> Unit) -> () -> Unit {
        // Made once per build call, so every run of the returned processor shares this instance.
        val respond = RespondSms.toProcessor()
        return run {
            processorOf<String, AuthResponse> { success, ctx, context, cb ->
                val fail: (Either<Throwable, Nothing>) -> () -> Unit = {
                    cb(it)
                    emptyDisposable()
                }
                // The previous step's value is the SMS code to respond with.
                val created: Either<Throwable, RespondSms> = try {
                    Right(RespondSms(mobile, isSignup, session, success.result))
                } catch (e: Throwable) {
                    // Any throw while building the request is kept as a value so it can reach the
                    // callback.
                    Left(e)
                }
                val checked = when (created) {
                    is Right -> created
                    is Left -> Left(ProcessorException.wrap(created.value, success.descriptors))
                }
                // On failure, cb gets the error at once and an empty disposable is returned. On
                // success, success carries the new RespondSms as its result.
                when (checked) {
                    is Left -> fail(Left(checked.value))
                    is Right -> respond(success.withResult(checked.value), ctx, context, cb)
                }
            }.compose(AuthenticationOrThrow)
        }
    }
}
