package com.liulishuo.russell

import java.util.concurrent.ConcurrentHashMap

/**
 * Lets an app change how a flow runs without rewriting it: a step can be replaced by another one
 * (the result screen's intent, the phone-number screen, and so on), and the app can be asked before
 * a new account is created. Every [StepProcessor] looks its replacement up in the context it runs
 * with, when that context is a Swizzle.
 *
 * Preludes fork a Swizzle ([fork]) so what one flow registers does not leak into the next one.
 */
interface Swizzle {

    /** The step to run in place of [step]: its registered replacement, or [step] itself. */
    fun <T, R> swizzle(step: StepProcessor<T, R>): StepProcessor<T, R>

    /** Runs [replacement] wherever [step] would run. */
    fun <T, R> replaceStep(step: StepProcessor<T, R>, replacement: StepProcessor<T, R>)

    /**
     * Asks [handler] when the server offers to create an account; the handler answers through the
     * [CreateAccountCallback] (proceed, cancel or error). Without a handler the account is created.
     */
    fun onCreateAccount(handler: CreateAccountCallback.() -> Unit)

    val createAccountHandler: (CreateAccountCallback.() -> Unit)?

    /** A new Swizzle that starts with this one's registrations. */
    fun fork(): Swizzle

    /** The plain implementation: registrations in a map, safe to use from any thread. */
    class Impl(
        private val steps: ConcurrentHashMap<StepProcessor<*, *>, StepProcessor<*, *>> = ConcurrentHashMap(),
        @Volatile override var createAccountHandler: (CreateAccountCallback.() -> Unit)? = null
    ) : Swizzle {
        @Suppress("UNCHECKED_CAST")
        override fun <T, R> swizzle(step: StepProcessor<T, R>): StepProcessor<T, R> =
            (steps[step] as StepProcessor<T, R>?) ?: step

        override fun <T, R> replaceStep(step: StepProcessor<T, R>, replacement: StepProcessor<T, R>) {
            steps[step] = replacement
        }

        override fun onCreateAccount(handler: CreateAccountCallback.() -> Unit) {
            createAccountHandler = handler
        }

        override fun fork(): Swizzle = Impl(ConcurrentHashMap(steps), createAccountHandler)
    }

    companion object {
        /** A Swizzle with nothing registered. */
        fun defaultInstance(): Swizzle = Impl()

        /** The name the launcher screen uses for [defaultInstance]. */
        fun create(): Swizzle = defaultInstance()
    }
}
