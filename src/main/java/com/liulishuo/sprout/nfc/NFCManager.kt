package com.liulishuo.sprout.nfc

object NFCManager {
    val listenersByType =
        hashMapOf<Class<*>, MutableList<(NFCBean) -> Unit>>()

    /** Registers [callback] for records of type [T]; the returned function unregisters it. */
    inline fun <reified T : NFCBean> addListener(noinline callback: (T) -> Unit): () -> Unit {
        listenersByType
            .getOrPut(T::class.java) { ArrayList() }
            .add(callback as (NFCBean) -> Unit)
        return {
            // An emptied list stays in the map.
            listenersByType[T::class.java]?.remove(callback as (NFCBean) -> Unit)
        }
    }
}
