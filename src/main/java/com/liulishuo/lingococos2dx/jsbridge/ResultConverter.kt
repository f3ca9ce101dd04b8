package com.liulishuo.lingococos2dx.jsbridge

/**
 * Turns the value a bridge answers with (a return value, or what it hands to a [Callback]) into
 * the JSON text that goes back to script.
 */
interface ResultConverter<T> {
    fun convert(value: T): String
}
