package com.liulishuo.sprout.utils

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * One [T] that passes every call on to each listener in [targets] at the time of the call (a set
 * the owner adds to and removes from), so a player can have many listeners yet call one. Results
 * are dropped: the interface's methods are expected to return nothing.
 */
@Suppress("UNCHECKED_CAST")
fun <T> createMulticastProxy(type: Class<T>, targets: Collection<T>): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "equals" -> if (method.parameterTypes.size == 1) return@newProxyInstance proxy === args?.get(0)
            "hashCode" -> if (method.parameterTypes.isEmpty()) return@newProxyInstance System.identityHashCode(proxy)
            "toString" -> if (method.parameterTypes.isEmpty()) return@newProxyInstance "MulticastProxy(${type.name})"
        }
        for (target in targets.toList()) {
            try {
                method.invoke(target, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
        null
    } as T
