package com.liulishuo.russell.internal.optics

import kotlin.reflect.KProperty

/**
 * A read-only view that may find nothing: [preview] picks an A out of an S, or null. Typed views
 * over untyped server JSON (for example [com.liulishuo.russell.JsonAuthenicationResult]) are built
 * from these.
 */
interface WPrism<S, A> {
    fun preview(source: S): A?
}

/** Views that hold their value themselves. */
object Storage {
    /** A view that always shows [value]. */
    fun <A> of(value: A): WPrism<Unit, A> = object : WPrism<Unit, A> {
        override fun preview(source: Unit): A? = value
    }
}

/** Lets a property be delegated to a view of stored data: reading it previews the view. */
operator fun <A> WPrism<Unit, A>.getValue(thisRef: Any?, property: KProperty<*>): A? = preview(Unit)
