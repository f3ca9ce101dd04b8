package com.liulishuo.lingococos2dx.jsbridge

/**
 * Moves a bridge call onto the game's GL thread: a bridge built with one runs each of its
 * [JsMethod] calls through [run] instead of on the caller's thread.
 */
fun interface GLRunner {
    fun run(runnable: Runnable)
}
