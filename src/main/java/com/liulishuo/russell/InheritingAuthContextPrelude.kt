/*
 * Wraps a parent prelude so that an extra step, op, decides how the child runs: op may fork the
 * context, run a hook, and then run the child, or it may fall back to running the child on the
 * parent's own fork.
 */
package com.liulishuo.russell

import kotlin.Unit

data class InheritingAuthContextPrelude(
    val parent: AuthContextPrelude,
    val op: Function3<AuthContext, Function1<Function2<Swizzle, AuthContext, Unit>, AuthContext>, Function0<AuthContext>, AuthContext>
) : AuthContextPrelude {

    override fun andThen(another: AuthContextPrelude): AuthContextPrelude {
        // The new prelude is chained into the parent, so op stays outermost around the whole
        // extended chain.
        return copy(parent = parent.andThen(another))
    }

    override fun AuthContext.prelude(
        child: Function2<AuthContext, Function1<Function2<Swizzle, AuthContext, AuthContext>, AuthContext>, AuthContext>
    ): AuthContext {
        return with(parent) {
            this@prelude.prelude { fork ->
                op(
                    this,
                    { c ->
                        fork { ctx ->
                            c(this, ctx)
                            // The hook c runs first on the forked context, and the child then gets
                            // a fork that applies each function to that same ctx instead of
                            // forking again.
                            child(ctx) { f -> f(this, ctx) }
                        }
                    },
                    // runs the child directly on the parent's fork
                    { child(this, fork) }
                )
            }
        }
    }

}
