/*
 * Holds global string listeners; addListener returns a function that removes that listener.
 */
package com.liulishuo.sprout.instrument

object PayEvent {
    var listeners: MutableList<(String) -> Unit> = mutableListOf()

    fun addListener(lis:(String) -> Unit): () -> Unit {
        listeners.add(lis)
        return {
            listeners.remove(lis)
        }
    }
}
