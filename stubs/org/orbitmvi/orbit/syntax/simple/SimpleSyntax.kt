// Stand-in for Orbit MVI's simple syntax (SimpleSyntax, SimpleContext, intent, reduce,
// postSideEffect): no registry serves an Orbit version that still has this package. A small
// working replacement over kotlinx.coroutines, written from the callers.
package org.orbitmvi.orbit.syntax.simple

import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.RealContainer

/**
 * The receiver of an `intent {}` block: reads the latest [state]; `reduce {}` and
 * `postSideEffect()` act on the container the intent runs in. The side-effect type is `out`
 * because the app's helper functions take a `SimpleSyntax<PageState, Any>` and are called from
 * intents of `ContainerHost<PageState, SideEffect>`.
 */
class SimpleSyntax<S : Any, out SE : Any> internal constructor(
    internal val container: RealContainer<S, @UnsafeVariance SE>
) {
    /** The state at the moment of reading; it changes after each reduce, also from other intents. */
    val state: S get() = container.currentState
}

/** The receiver of a `reduce {}` block: the state the reducer replaces. */
class SimpleContext<S : Any>(val state: S)

/**
 * Runs [transformer] as a coroutine of the host's container and returns at once.
 * [registerIdling] is accepted for the callers that pass it; this stand-in has no idling resource.
 */
fun <S : Any, SE : Any> ContainerHost<S, SE>.intent(
    registerIdling: Boolean = true,
    transformer: suspend SimpleSyntax<S, SE>.() -> Unit
) {
    container.orbit(transformer)
}

/** Replaces the container's state with what [reducer] returns for the latest state. */
suspend fun <S : Any, SE : Any> SimpleSyntax<S, SE>.reduce(reducer: SimpleContext<S>.() -> S) {
    container.reduce { current -> SimpleContext(current).reducer() }
}

/** Sends [sideEffect] to the collector of the container's side-effect flow. */
suspend fun <S : Any, SE : Any> SimpleSyntax<S, SE>.postSideEffect(sideEffect: SE) {
    @Suppress("UNCHECKED_CAST")
    (container as RealContainer<S, Any>).postSideEffect(sideEffect)
}
