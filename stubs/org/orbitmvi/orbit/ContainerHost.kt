// Stand-in for Orbit MVI's ContainerHost: no registry serves an Orbit version that still has the
// simple syntax (intent/reduce/postSideEffect) the app is written against. Written from the callers.
package org.orbitmvi.orbit

/**
 * Anything that owns a [Container]: the app's view models and the adapters that borrow another
 * host's container. The `intent {}` extension in `syntax.simple` runs work on [container].
 */
interface ContainerHost<STATE : Any, SIDE_EFFECT : Any> {
    val container: Container<STATE, SIDE_EFFECT>
}
