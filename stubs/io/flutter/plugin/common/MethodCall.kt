// Stand-in for the Flutter engine's MethodCall: the Flutter engine is not served by any
// registry. Written from the app's callers (method, arguments, argument).
package io.flutter.plugin.common

/**
 * One call on a [MethodChannel]: the method name and its arguments as the codec decoded them
 * (null, a value, a List or a Map).
 */
class MethodCall(
    val method: String,
    val arguments: Any?
) {
    /**
     * The argument named [key] when [arguments] is a Map, null when there are no arguments.
     * Other argument shapes throw ClassCastException, as they have no named arguments.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException("arguments are not a Map: ${arguments.javaClass.name}")
    }
}
