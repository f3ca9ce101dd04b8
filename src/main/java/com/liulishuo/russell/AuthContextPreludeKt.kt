package com.liulishuo.russell

/**
 * Adds [op] in front of [parent]: when a flow starts, [op] gets the context, a way to fork it into
 * a context with its own [Swizzle] (fork), and a way to go on without forking (next).
 */
fun decorateAuthContext(
    parent: AuthContextPrelude,
    op: AuthContext.(fork: (Swizzle.(AuthContext) -> Unit) -> AuthContext, next: () -> AuthContext) -> AuthContext
): AuthContextPrelude = InheritingAuthContextPrelude(parent, op)

/**
 * A copy of this context with a forked [Swizzle]; [block] sets the fork up and returns the context
 * to run with.
 */
fun AuthContext.forkSwizzled(block: Swizzle.(AuthContext) -> AuthContext): AuthContext {
    val forked = ForkSwizzledAuthContext(this)
    return forked.block(forked)
}
