package com.liulishuo.lingococos2dx.jsbridge

/**
 * Runs script in the page or game a bridge is attached to; [Callback] answers through it. Each
 * host decides the thread (a WebView posts to the main thread, Cocos to its GL thread).
 */
interface JsEvaluator {
    fun evaluate(js: String)
}
