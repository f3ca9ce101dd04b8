/*
 * Builds a processor that turns the password in BindParams into an email BindFinal request and
 * runs it through BindFinal's processor. It then narrows the response to SetPasswordSession. If
 * the request cannot be built, the error is wrapped with the processor descriptors and reported
 * through the callback right away. Each call of the returned function holds the inner call in a
 * CompositeDisposable, so results that arrive after disposal are dropped. A response of any other
 * subtype is reported as a Left IllegalArgumentException.
 */
package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable

class BindEmailSessionBuilder(
    override val tag: String,
    private val email: String,
    private val session: String,
    private val token: String
) : ProcessorBuilder<BindParams, BindFinal.Response.SetPasswordSession> {

    override fun build(): (ProcessorSuccess<BindParams>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<BindFinal.Response.SetPasswordSession>>) -> Unit) -> () -> Unit {
        // Created once per build() call and shared by every call of the returned function.
        val bindFinalProcessor = BindFinal.toProcessor()

        // Builds the BindFinal request for the email target and hands it to the BindFinal processor
        val emailBindProcessor = processorOf { success: ProcessorSuccess<BindParams>, context: AuthContext, android: Context, callback: (Either<Throwable, ProcessorSuccess<BindFinal.Response>>) -> Unit ->
            val request: Either<Throwable, BindFinal> = try {
                // Takes the password as the first component of BindParams. An exception here
                // becomes a Left instead of escaping.
                val (password) = success.result
                Right(BindFinal(BindFinal.Target.Email(email), password, session, token))
            } catch (e: Throwable) {
                Left(e)
            }
            // Wrapping with success.descriptors ties the failure to the processor chain it came
            // from.
            val checkedRequest: Either<Throwable, BindFinal> = when (request) {
                is Right -> request
                is Left -> Left(ProcessorException.wrap(request.value, success.descriptors))
            }
            when (checkedRequest) {
                is Left -> {
                    callback(Left(checkedRequest.value))
                    // No request was started, so there is nothing to cancel.
                    emptyDisposable()
                }
                is Right -> bindFinalProcessor(success.withResult(checkedRequest.value), context, android, callback)
            }
        }

        return { success, context, android, callback ->
            val disposable = CompositeDisposable()
            // Adding the inner handle to the composite means that disposing the returned value
            // also cancels the request in flight.
            disposable.add(emailBindProcessor(success, context, android) { inner: Either<Throwable, ProcessorSuccess<BindFinal.Response>> ->
                // Results arriving after disposal are dropped
                if (!disposable.isDisposed) {
                    val outcome: Either<Throwable, Either<Throwable, BindFinal.Response.SetPasswordSession>> = try {
                        val response: Either<Throwable, BindFinal.Response> = when (inner) {
                            is Right -> Right(inner.value.result)
                            is Left -> inner
                        }
                        val checked: Either<Throwable, Either<Throwable, BindFinal.Response.SetPasswordSession>> = try {
                            Right(
                                when (response) {
                                    is Right -> {
                                        val value = response.value
                                        // Any other response subtype throws here. The exception is
                                        // caught at 95, rethrown at 98 and caught at 102, so the
                                        // callback receives Left(IllegalArgumentException).
                                        Right(
                                            value as? BindFinal.Response.SetPasswordSession
                                                ?: throw IllegalArgumentException("Illegal response from bind email")
                                        )
                                    }
                                    is Left -> response
                                }
                            )
                        } catch (e: Throwable) {
                            Left(e)
                        }
                        when (checked) {
                            is Left -> throw checked.value
                            is Right -> Right(checked.value)
                        }
                    } catch (e: Throwable) {
                        Left(e)
                    }
                    // A Left from either the outer or the inner layer ends up as the single Left
                    // passed to the callback.
                    val flattened: Either<Throwable, BindFinal.Response.SetPasswordSession> = when (outcome) {
                        is Left -> outcome
                        is Right -> outcome.value
                    }
                    // On success, withResult keeps the other fields of the inner ProcessorSuccess
                    // and replaces only its result.
                    callback(
                        when (flattened) {
                            is Left -> flattened
                            is Right -> inner.withResult(flattened.value)
                        }
                    )
                }
            })
            disposable
        }
    }
}
