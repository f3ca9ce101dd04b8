package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable

/**
 * A runnable part of a login flow: it takes the previous step's success, the [AuthContext] and an
 * Android context, reports once through the callback, and returns the action that cancels it.
 * [StepProcessor]s are processors; [ProcessorOps] chains them into whole flows.
 */
typealias Processor<T, R> =
        (ProcessorSuccess<T>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<R>>) -> Unit) -> () -> Unit

/**
 * What a step hands on: its [result] together with the [descriptors] of the steps that led to it.
 */
data class ProcessorSuccess<out T>(val descriptors: List<Descriptor>, val result: T) {
    /** The same path with another result. */
    fun <R> withResult(result: R): ProcessorSuccess<R> = ProcessorSuccess(descriptors, result)
}

/** Swaps the result of a success and passes a failure on unchanged. */
fun <T, R> Either<Throwable, ProcessorSuccess<T>>.withResult(result: R): Either<Throwable, ProcessorSuccess<R>> =
    when (this) {
        is Left -> this
        is Right -> Right(value.withResult(result))
    }

/**
 * An input that knows the step which handles it, so [AuthContext.process] can run it directly
 * (for example a request's Params, or a captcha to show).
 */
interface WithProcessor<A, B> {
    val processor: Processor<A, B>

    companion object {
        fun <A, B> of(step: StepProcessor<A, B>): WithProcessor<A, B> = object : WithProcessor<A, B> {
            override val processor: Processor<A, B> = step
        }
    }
}

/**
 * A processor that is built when it is run: parcelable flow states (the session after a code was
 * sent, and so on) are builders, so the app keeps them across screens and runs them later.
 * [tag] names the built flow in logs.
 */
interface ProcessorBuilder<T, R> : Processor<T, R> {
    val tag: String

    fun build(): Processor<T, R>

    /** The built processor. */
    operator fun invoke(): Processor<T, R> = build()

    /** The built processor; with [logEnabled] each outcome is also written to [AuthContext.logger]. */
    operator fun invoke(logEnabled: Boolean): Processor<T, R> {
        val built = build()
        if (!logEnabled) return built
        return { success, context, android, callback ->
            built(success, context, android) {
                AuthContext.logger(AuthContext.logTag + tag, it.toString())
                callback(it)
            }
        }
    }

    override fun invoke(
        success: ProcessorSuccess<T>,
        authContext: AuthContext,
        context: Context,
        callback: (Either<Throwable, ProcessorSuccess<R>>) -> Unit
    ): () -> Unit = build()(success, authContext, context, callback)
}

/** A step as a processor (a step already is one; this only fixes the type). */
fun <T, R> StepProcessor<T, R>.toProcessor(): Processor<T, R> = this

/** [next] runs on this processor's success; a failure skips it. */
fun <A, B, C> Processor<A, B>.compose(next: Processor<B, C>): Processor<A, C> = ProcessorOps.compose(this, next)

/** A processor written as a lambda. */
fun <T, R> processorOf(block: Processor<T, R>): Processor<T, R> = block

/**
 * Ways to join processors into flows.
 */
object ProcessorOps {

    /**
     * Runs [first], then [second] on its success. Cancelling the result cancels whichever is
     * running; once cancelled, nothing more is reported.
     */
    fun <A, B, C> compose(first: Processor<A, B>, second: Processor<B, C>): Processor<A, C> =
        { success, context, android, callback ->
            val disposable = CompositeDisposable()
            disposable.add(first(success, context, android) { result ->
                if (!disposable.isDisposed) {
                    when (result) {
                        is Left -> callback(result)
                        is Right -> disposable.add(second(result.value, context, android) {
                            if (!disposable.isDisposed) callback(it)
                        })
                    }
                }
            })
            disposable
        }

    /** Runs [processor] and hands on its input paired with its result. */
    fun <T, R> withInput(processor: Processor<T, R>): Processor<T, Pair<T, R>> =
        { success, context, android, callback ->
            processor(success, context, android) { result ->
                callback(
                    when (result) {
                        is Left -> result
                        is Right -> Right(result.value.withResult(success.result to result.value.result))
                    }
                )
            }
        }

    /** A processor that fails at once with [error]; nothing is started, so nothing is cancelled. */
    fun <T, R> fail(error: Throwable): Processor<T, R> = { success, _, _, callback ->
        callback(Left(ProcessorException.wrap(error, success.descriptors)))
        emptyDisposable()
    }
}
