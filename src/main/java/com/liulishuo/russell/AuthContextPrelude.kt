package com.liulishuo.russell

/**
 * Adjusts the [AuthContext] that a flow runs with before it starts.
 */
interface AuthContextPrelude {

    /**
     * Hands this context to [child], together with a way to fork it into a
     * swizzled context.
     */
    fun AuthContext.prelude(
        child: AuthContext.((Swizzle.(AuthContext) -> AuthContext) -> AuthContext) -> AuthContext =
            { this }
    ): AuthContext

    /**
     * Combines this prelude with [another] one.
     */
    fun andThen(another: AuthContextPrelude): AuthContextPrelude

    /**
     * This passes the context unchanged, and andThen returns the other prelude, so Empty leaves
     * any combination unchanged.
     */
    companion object Empty : AuthContextPrelude {

        // Forks on the production base URL; any other context goes on unchanged.
        val default: AuthContextPrelude =
            decorateAuthContext(Empty) { fork, next ->
                if (baseURL == AuthContext.baseUrlFor(false)) {
                    // The forked context calls cancel() when an account is created; other base
                    // URLs keep the context as it is.
                    fork {
                        onCreateAccount {
                            cancel()
                        }
                    }
                } else {
                    next()
                }
            }

        /**
         * The child receives this context and a fork function bound to it.
         */
        override fun AuthContext.prelude(
            child: AuthContext.((Swizzle.(AuthContext) -> AuthContext) -> AuthContext) -> AuthContext
        ): AuthContext = child(this, this::forkSwizzled)

        override fun andThen(another: AuthContextPrelude): AuthContextPrelude = another
    }
}
