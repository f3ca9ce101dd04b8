package com.liulishuo.lingococos2dx.jsbridge

/**
 * Marks a bridge method that script may call: [value] is the name the page or game passes to
 * [JsBridgeDispatcher]. The method takes at most one parameter object, converted from the call's
 * JSON, and may take a [Callback] to answer later; otherwise its return value is the answer.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsMethod(val value: String)
