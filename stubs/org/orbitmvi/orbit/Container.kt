// Stand-in for Orbit MVI's Container and its factory: no registry serves an Orbit version that
// still has the simple syntax the app uses. A small working replacement over kotlinx.coroutines:
// state lives in a StateFlow, side effects go through a Channel to one collector.
package org.orbitmvi.orbit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax

/**
 * Holds one screen's state and its one-off side effects. Screens collect [stateFlow] (the current
 * state first, then every state a reducer sets) and [sideEffectFlow] (each posted side effect is
 * delivered once, to one collector; effects posted before anyone collects wait in a buffer).
 */
interface Container<STATE : Any, SIDE_EFFECT : Any> {
    val stateFlow: StateFlow<STATE>
    val sideEffectFlow: Flow<SIDE_EFFECT>

    /** Starts [orbitIntent] as its own coroutine in the container's scope and returns at once. */
    fun orbit(orbitIntent: suspend SimpleSyntax<STATE, SIDE_EFFECT>.() -> Unit)
}

/**
 * Creates a container whose intents run as coroutines of this scope (for a view model, a scope
 * with a SupervisorJob that is cancelled in onCleared, so one failed intent does not stop the
 * others). [onCreate], when given, runs as the first intent.
 */
fun <STATE : Any, SIDE_EFFECT : Any> CoroutineScope.container(
    initialState: STATE,
    onCreate: (suspend SimpleSyntax<STATE, SIDE_EFFECT>.() -> Unit)? = null
): Container<STATE, SIDE_EFFECT> {
    val container = RealContainer<STATE, SIDE_EFFECT>(this, initialState)
    if (onCreate != null) container.orbit(onCreate)
    return container
}

/**
 * The only [Container]: reducers run one at a time against the latest state, so two intents that
 * reduce at once never lose an update.
 */
internal class RealContainer<STATE : Any, SIDE_EFFECT : Any>(
    private val scope: CoroutineScope,
    initialState: STATE
) : Container<STATE, SIDE_EFFECT> {
    private val mutableState = MutableStateFlow(initialState)
    private val sideEffects = Channel<SIDE_EFFECT>(Channel.BUFFERED)
    private val reduceLock = Any()

    override val stateFlow: StateFlow<STATE> = mutableState.asStateFlow()
    override val sideEffectFlow: Flow<SIDE_EFFECT> = sideEffects.receiveAsFlow()

    val currentState: STATE get() = mutableState.value

    override fun orbit(orbitIntent: suspend SimpleSyntax<STATE, SIDE_EFFECT>.() -> Unit) {
        scope.launch { SimpleSyntax(this@RealContainer).orbitIntent() }
    }

    fun reduce(reducer: (STATE) -> STATE) {
        synchronized(reduceLock) {
            mutableState.value = reducer(mutableState.value)
        }
    }

    /** Suspends only while the buffer is full, i.e. while nobody collects. */
    suspend fun postSideEffect(sideEffect: SIDE_EFFECT) {
        sideEffects.send(sideEffect)
    }
}
