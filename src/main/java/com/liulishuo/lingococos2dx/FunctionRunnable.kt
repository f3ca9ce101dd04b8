/*
 * Wraps a Kotlin lambda as a Runnable, invoking it on each run().
 */
package com.liulishuo.lingococos2dx

private class FunctionRunnable(private val function: () -> Unit) : Runnable {
    override fun run() {
        function()
    }
}
