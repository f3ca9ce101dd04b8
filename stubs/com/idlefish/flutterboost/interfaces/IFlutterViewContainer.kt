// Stand-in for FlutterBoost 1.x's Flutter page container: FlutterBoost is not served by any
// registry. The obfuscated names abm and p are the ones the app calls.
package com.idlefish.flutterboost.interfaces

/** A screen that hosts one Flutter page. */
interface IFlutterViewContainer {
    /** The URL of the page this container shows. */
    fun abm(): String

    /** Closes this container; [result] is what the page hands back to its opener. */
    fun p(result: Map<String?, Any?>?)
}
