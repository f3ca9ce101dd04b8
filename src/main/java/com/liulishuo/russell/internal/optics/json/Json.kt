package com.liulishuo.russell.internal.optics.json

import com.liulishuo.russell.internal.optics.WPrism
import kotlin.reflect.KProperty

/**
 * The JSON value kinds a field can be read as. Reading is lenient where the server is: a number
 * read as [Str] comes back as its text, and a string read as [Num] or [Bool] is parsed.
 */
sealed class Json<T>(val read: (Any?) -> T?) {
    object Str : Json<String>({
        when (it) {
            is String -> it
            // Gson reads every JSON number as a Double; whole numbers are shown without ".0".
            is Double -> if (it % 1.0 == 0.0 && !it.isInfinite()) it.toLong().toString() else it.toString()
            is Number, is Boolean -> it.toString()
            else -> null
        }
    })

    object Num : Json<Number>({
        when (it) {
            is Number -> it
            is String -> it.toLongOrNull() ?: it.toDoubleOrNull()
            else -> null
        }
    })

    object Bool : Json<Boolean>({
        when (it) {
            is Boolean -> it
            is String -> it.toBooleanStrictOrNull()
            else -> null
        }
    })
}

/** Turns a property delegated to a [Json] kind into a view of the JSON field named like it. */
object JsonFields {
    operator fun <T> Json<T>.provideDelegate(
        thisRef: WPrism<Unit, Map<String, Any>>,
        property: KProperty<*>
    ): WPrism<Unit, T> {
        val kind = this
        return object : WPrism<Unit, T> {
            override fun preview(source: Unit): T? = thisRef.preview(source)?.get(property.name).let(kind.read)
        }
    }
}
