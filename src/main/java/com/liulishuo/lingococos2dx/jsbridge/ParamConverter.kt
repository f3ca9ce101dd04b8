package com.liulishuo.lingococos2dx.jsbridge

/**
 * Turns the JSON text of a script call into the parameter object of a [JsMethod]. It may return
 * null when the text does not fit, which the dispatcher answers as invalid parameters.
 */
interface ParamConverter<T> {
    fun parse(json: String): T?
}
