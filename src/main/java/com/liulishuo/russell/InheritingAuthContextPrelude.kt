package com.liulishuo.russell

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

data class InheritingAuthContextPrelude(
    val parent: AuthContextPrelude,
    val op: Function3<AuthContext, Function1<Function2<Swizzle, AuthContext, Unit>, AuthContext>, Function0<AuthContext>, AuthContext>
) : AuthContextPrelude {

    override fun andThen(another: AuthContextPrelude): AuthContextPrelude {
        // Only the parent chain grows; op is kept and still wraps the whole combined chain.
        return copy(parent = parent.andThen(another))
    }

    override fun wrap(
        context: AuthContext,
        child: Function2<AuthContext, Function1<Function2<Swizzle, AuthContext, AuthContext>, AuthContext>, AuthContext>
    ): AuthContext {
        return parent.wrap(context) { receiver, fork ->
            op(
                receiver,
                { c ->
                    fork { swizzler, ctx ->
                        c(swizzler, ctx)
                        // After c runs, the child gets the same swizzler and ctx, and its own fork
                        // calls run inline rather than forking again.
                        child(ctx) { f -> f(swizzler, ctx) }
                    }
                },
                // runs the child directly on the parent's fork
                { child(receiver, fork) }
            )
        }
    }

}
