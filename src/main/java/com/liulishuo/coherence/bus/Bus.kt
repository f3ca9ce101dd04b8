package com.liulishuo.coherence.bus

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The in-process event bus. Two kinds of events:
 * - named channels ([channel]): a value set or posted on one reaches the observers that were there
 *   at that time, never one that starts observing later;
 * - listener interfaces: a call on [getProxy] reaches, on the calling thread, every listener of that
 *   interface added with [register] (until [unregister]) or [observe] (until its owner is
 *   destroyed).
 *
 * There is one bus; [getDefault], [get] and the app's obfuscated names [aeR]/[aeS] all return it,
 * and [with]/[gU] are [channel].
 */
class Bus private constructor() {

    private val channels = ConcurrentHashMap<String, Channel>()

    private val listeners = ConcurrentHashMap<Class<*>, CopyOnWriteArrayList<Any>>()

    fun channel(name: String): MutableLiveData<Any> = channels.getOrPut(name) { Channel() }

    fun with(name: String): MutableLiveData<Any> = channel(name)

    fun gU(name: String): MutableLiveData<Any> = channel(name)

    fun <T : Any> register(clazz: Class<T>, listener: T) {
        val list = listeners.getOrPut(clazz) { CopyOnWriteArrayList() }
        list.addIfAbsent(listener)
    }

    fun unregister(listener: Any) {
        listeners.values.forEach { it.remove(listener) }
    }

    /** Like [register], while [owner] lives; nothing when it is already destroyed. */
    fun <T : Any> observe(clazz: Class<T>, owner: LifecycleOwner, listener: T) {
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        register(clazz, listener)
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    unregister(listener)
                    source.lifecycle.removeObserver(this)
                }
            }
        })
    }

    /** An implementation of [clazz] that passes each call to the listeners registered then. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getProxy(clazz: Class<T>): T =
        Proxy.newProxyInstance(clazz.classLoader, arrayOf(clazz)) { proxy, method, args ->
            when {
                method.declaringClass == Any::class.java -> when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "${clazz.name} bus proxy"
                }
                else -> {
                    listeners[clazz]?.forEach {
                        try {
                            method.invoke(it, *(args ?: emptyArray()))
                        } catch (e: InvocationTargetException) {
                            throw e.targetException
                        }
                    }
                    null
                }
            }
        } as T

    /**
     * A channel delivers only the values set after an observer came: each observer is wrapped with
     * the count of values set before it.
     */
    private class Channel : MutableLiveData<Any>() {
        @Volatile
        private var version = 0

        private val wrappers = ConcurrentHashMap<Observer<in Any>, Observer<Any>>()

        override fun setValue(value: Any?) {
            version++
            super.setValue(value)
        }

        /** Owner-bound wrappers are kept too, so removeObserver finds them before the owner ends. */
        override fun observe(owner: LifecycleOwner, observer: Observer<in Any>) {
            super.observe(owner, wrap(observer).also { wrappers[observer] = it })
        }

        override fun observeForever(observer: Observer<in Any>) {
            super.observeForever(wrappers.getOrPut(observer) { wrap(observer) })
        }

        /** LiveData itself removes an ended owner's wrapper through here; its entry goes with it. */
        override fun removeObserver(observer: Observer<in Any>) {
            wrappers.values.removeAll { it === observer }
            super.removeObserver(wrappers.remove(observer) ?: observer)
        }

        private fun wrap(observer: Observer<in Any>): Observer<Any> {
            val since = version
            return Observer { value -> if (version > since) observer.onChanged(value) }
        }
    }

    companion object {
        private val instance = Bus()

        @JvmStatic
        fun getDefault(): Bus = instance

        @JvmStatic
        fun get(): Bus = instance

        @JvmStatic
        fun aeR(): Bus = instance

        @JvmStatic
        fun aeS(): Bus = instance
    }
}
