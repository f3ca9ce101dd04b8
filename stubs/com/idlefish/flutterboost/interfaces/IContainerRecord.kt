// Stand-in for FlutterBoost 1.x's IContainerRecord: FlutterBoost is not served by any registry.
// Written from the app's callers (record.container).
package com.idlefish.flutterboost.interfaces

/** FlutterBoost's record of one open container and where it is in its life. */
interface IContainerRecord {
    val container: IFlutterViewContainer

    fun uniqueId(): String

    fun state(): State

    /** Life of a container: created, shown, hidden, destroyed. */
    enum class State {
        CREATED,
        APPEARED,
        DISAPPEARED,
        DESTROYED
    }
}
